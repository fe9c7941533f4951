/*
 * Holds one diagnose code and its group name. The no-argument constructor starts with the values
 * "D1" and "onbekend".
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

public class DiagnoseInfo {

	private String code = "D1";
	private String groep = "onbekend";

	public DiagnoseInfo() {
		// Default constructor
	}

	public DiagnoseInfo(String diagnoseCode, String diagnoseGroup) {
		code = diagnoseCode;
		groep = diagnoseGroup;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void setGroep(String groep) {
		this.groep = groep;
	}

	public String getGroep() {
		return groep;
	}

}
