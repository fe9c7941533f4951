package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Represents prestaties that are used for some computations in this application.
 */
public class PrestatieInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(PrestatieInfo.class);

	// code to identify a prestation
	private String code = "0"; // "0" is the default code when none is given

	// prestation types
	private boolean individueelConsult = false;

	private boolean groepsconsult = false;

	private boolean verblijfsdag = false;

	// diagnostiek or not
	private boolean diagnose = false;

	// duration of prestations, defaults to 5 minutes
	private int duration = 5;

	// block size, only applicable for groepsconsult, defaults to 15.
	private int blokduur = 15;


	/**
	 * The first table column is the code; a missing or blank code keeps the default "0" and leaves
	 * every type flag false.
	 */
	public PrestatieInfo(String[] parameters) {
		if (parameters.length < 1 || StringUtils.isBlank(parameters[0])) {
			LOGGER.warn("No code entered while creating PrestatieInfo, returning default PrestatieInfo");
			return;
		}
		code = parameters[0];
	}

	/**
	 * Rounds down to a fixed step, e.g. duration 50 gives "45" and 14 gives "5"; group consults
	 * use blokduur instead, so 40 gives "30" and 20 gives "15".
	 */
	public String getRoundedDurationInMinutesAsString() {
		// 120, 90, 75, 60, 45, 30, 15, 5
		if (groepsconsult) {
			if (blokduur >= 30) {
				return "30";
			}
			return "15";
		}

		// all other prestations are rounded down on their duration in minutes
		if (duration >= 120) {
			return "120";
		}
		if (duration >= 90) {
			return "90";
		}
		if (duration >= 75) {
			return "75";
		}
		if (duration >= 60) {
			return "60";
		}
		if (duration >= 45) {
			return "45";
		}
		if (duration >= 30) {
			return "30";
		}
		if (duration >= 15) {
			return "15";
		}
		return "5";
	}

	public boolean isIndividueelConsult() { return individueelConsult; }

	public void setIndividueelConsult(boolean individueelConsult) { this.individueelConsult = individueelConsult; }

	public boolean isGroepsconsult() {
		return groepsconsult;
	}

	public void setGroepsconsult(boolean groepsconsult) {
		this.groepsconsult = groepsconsult;
	}

	public boolean isVerblijfsdag() {
		return verblijfsdag;
	}

	public void setVerblijfsdag(boolean verblijfsdag) {
		this.verblijfsdag = verblijfsdag;
	}

	public void setDuration(int duration) {
		this.duration = duration;
	}

	/**
	 * Matches the code case-insensitively, so "noshow" counts too.
	 */
	public boolean isNoShow() {
		return "NOSHOW".equalsIgnoreCase(code);
	}

	public void setDiagnose(boolean diagnose) {
		this.diagnose = diagnose;
	}

	public boolean isDiagnose() { return diagnose; }

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setBlokduur(int blokduur) {
		this.blokduur = blokduur;
	}
}
