package nl.dorvolio.zorgttp.pvm.xml.route.akwa.prestaties;

import nl.dorvolio.zorgttp.pvm.xml.route.akwa.PrestatieInfo;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Creates PrestatieInfo for individual consultation prestaties.
 */
public class IndividualConsultPrestatie extends PrestatieInfo {

	private static final Logger LOGGER = LoggerFactory.getLogger(IndividualConsultPrestatie.class);

	// prestatie types that matter:
	private static final String DIAGNOSTIEK = "Diagnostiek";
	private static final String BEHANDELING = "Behandeling";

	public IndividualConsultPrestatie(String[] parameters) {
		super(parameters);
		setConsultFields(parameters);
	}

	private void setConsultFields(String[] parameters) {
		// the prestatie is of type diagnose or individueel consult
		if (parameters.length != 5) {
			// the table row does not have the expected layout
			LOGGER.warn("Invalid number of parameters for creating PrestatieInfo - individual consultation");
			return;
		}
		// The second column decides the type; a value other than Diagnostiek or Behandeling sets
		// neither flag.
		setDiagnose(DIAGNOSTIEK.equalsIgnoreCase(parameters[1].trim()) ? true : false);
		setIndividueelConsult(BEHANDELING.equalsIgnoreCase(parameters[1].trim()) ? true : false);
		// Unlike OverigePrestaties, a bad duration here is not caught and fails the constructor.
		setDuration(Integer.parseInt(parameters[2].trim()));
	}
}
