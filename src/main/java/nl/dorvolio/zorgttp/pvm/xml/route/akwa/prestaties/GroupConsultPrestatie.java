/*
 * Builds a PrestatieInfo for a group consultation table row: the base constructor takes the code
 * from the first value, and a row of exactly four values is marked as groepsconsult.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties;

import nl.dorvolio.zorgttp.pvm.xml.route.akwa.PrestatieInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates PrestatieInfo for group consultation prestaties.
 */
public class GroupConsultPrestatie extends PrestatieInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(GroupConsultPrestatie.class);


	public GroupConsultPrestatie(String[] parameters) {
		super(parameters);
		setGroupConsultFields(parameters);
	}

	private void setGroupConsultFields(String[] parameters) {
		if (parameters.length != 4) {
			// the table row does not have the expected layout
			LOGGER.warn("Invalid number of parameters for Creating PrestatieInfo - group consultation");
			return;
		}
		setGroepsconsult(true);
		// The third value becomes blokduur, which getRoundedDurationInMinutesAsString rounds to
		// "30" when it is 30 or more, otherwise to "15".
		setBlokduur(Integer.parseInt(parameters[2]));
	}
}
