/*
 * Holds one lookup of a participation status by number, created and wired by
 * StatusRegister.statusFor, and resolves it lazily: the first status read asks the register once,
 * caches the answer and drops the register. Each status predicate tests the cached value against a
 * configurable code list whose entries are separated by "::", compared case-insensitively.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.hebon;

import org.apache.commons.lang3.StringUtils;

public class HebonStatusQuery {

	private String rawNumber;
	private String normalizedNumber;
	String status;
	
	boolean completed = false;
	private StatusRegister register;
	
	private String weigeraarEnum = "4::5::7::weigeraar";	
	private String deelnemerEnum = "1::2::3::deelnemer";
	private String nonresponderEnum = "6::8::nonresponder::non-responder";
	private String overledenEnum = "9::overleden";

	public void setHebonNumber(String raw, String hebonNumber) {
		this.rawNumber = raw;
		this.normalizedNumber = hebonNumber;
	}

	public String getHebonNumber() {
		return normalizedNumber;
	}
	
	public String getRawNumber() {
		return rawNumber;
	}

	/**
	 * Needs setRegister before the first call unless completed is already true; afterwards a null
	 * status stays null without any further lookup.
	 */
	public String getStatus() {		
		if (!completed) {
			status = register.executeQuery(this);
			completed = true;
			register = null;
		}
		return status;
	}

	public void setWeigeraarEnum(String weigeraarEnum) {
		this.weigeraarEnum = weigeraarEnum;
	}
	
	public void setDeelnemerEnum(String deelnemerEnum) {
		this.deelnemerEnum = deelnemerEnum;
	}
	
	public void setNonresponderEnum(String nonresponderEnum) {
		this.nonresponderEnum = nonresponderEnum;
	}
	
	public void setOverledenEnum(String overledenEnum) {
		this.overledenEnum = overledenEnum;
	}
	
	public boolean isDeelnemer() {
		return partOfEnumeratedValues(deelnemerEnum, getStatus());
	}

	public boolean isNonResponder() {
		return partOfEnumeratedValues(nonresponderEnum, getStatus());
	}

	public boolean isWeigeraar() {
		return partOfEnumeratedValues(weigeraarEnum, getStatus());
	}
	
	public boolean isOverleden() {
		return partOfEnumeratedValues(overledenEnum, getStatus());
	}

	private boolean partOfEnumeratedValues(String e, String v) {
		// Wrapping both sides in "::" matches whole entries only: with list "1::2::3::deelnemer",
		// status "2" matches through "::2::" but "23" does not, and a blank status never matches.
		return StringUtils.isNoneBlank(v) && ("::" + e.toLowerCase() + "::").contains("::" + v.toLowerCase() + "::");
	}

	public boolean isAnders() {
		return getStatus() != null && !isDeelnemer() && !isNonResponder() && !isWeigeraar() && !isOverleden();
	}
	
	public boolean isOngeldig() {
		return getStatus() == null && completed;
	}

	void setRegister(StatusRegister register) {
		this.register = register;
	}

	
}
