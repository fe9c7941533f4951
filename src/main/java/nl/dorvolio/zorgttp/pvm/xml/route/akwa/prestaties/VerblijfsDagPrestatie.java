/*
 * Builds a verblijfsdag PrestatieInfo: the code comes from the first value, and the flag is set
 * for any row length.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties;

import nl.dorvolio.zorgttp.pvm.xml.route.akwa.PrestatieInfo;

/**
 * Creates PrestatieInfo for "verblijfsdag" prestaties.
 */
public class VerblijfsDagPrestatie extends PrestatieInfo {

	public VerblijfsDagPrestatie(String[] parameters) {
		super(parameters);
		setVerblijfsdag(true);
	}

}
