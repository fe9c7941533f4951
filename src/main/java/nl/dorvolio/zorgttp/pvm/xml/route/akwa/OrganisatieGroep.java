/*
 * Holds counters for one organisation group: a code plus running counts of zorgtrajecten, closed
 * zorgtrajecten and metingen, each only ever raised by one through its add method and read through
 * its getter.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

public class OrganisatieGroep {
	/**
	 * Package-visible, so same-package code can read or write it directly, not only through
	 * setCode.
	 */
	String code = "-2";
	private int zorgtrajectenCount = 0;
	private int closedZorgtrajectenCount = 0;
	private int metingenCount = 0;

	public void setCode(String code) {
		this.code = code;
	}

	public String getCode() {
		return code;
	}

	public void addZorgtraject() {
		zorgtrajectenCount++;
	}

	public void addClosedZorgtraject() {
		closedZorgtrajectenCount++;
	}

	public int getZorgtrajectenCount() {
		return zorgtrajectenCount;
	}

	public int getClosedZorgtrajectenCount() {
		return closedZorgtrajectenCount;
	}

	public int getMetingenCount() {
		return metingenCount;
	}

	public void addMeting() {
		metingenCount++;
	}

}
