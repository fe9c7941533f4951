/*
 * Mutable holder for one error produced by the XSLT check: a code, an optional return code,
 * optional details and any number of locations. Locations has no setter. It starts as an empty
 * list that callers fill in place. toString prints all four fields for logging.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.wlz.validation;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.builder.ToStringBuilder;

/**
 * A single error (Fout) found by the XSLT validation check.
 *
 */

public class Diagnostic {

	private String code;
	private String returnCode;
	private List<String> locations = new ArrayList<>();
	private String details;

	public String getCode() {
		return code;
	}

	public String getReturnCode() {
		return returnCode;
	}

	/**
	 * Returns the internal list itself, which is how XSLTCheck.createDiagnostic adds locations.
	 */
	public List<String> getLocations() {
		return locations;
	}

	public String getDetails() {
		return details;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setReturnCode(String returnCode) {
		this.returnCode = returnCode;
	}

	public void setDetails(String details) {
		this.details = details;
	}

	@Override
	public String toString() {
		return new ToStringBuilder(this).append("code", code).append("returnCode", returnCode)
				.append("locations", locations).append("details", details).toString();
	}
}
