/*
 * Maps the numeric validation and sending result codes kept in WizardState to Dutch phrases for
 * the log, and any code not listed gets a default phrase.
 */
package nl.dorvolio.zorgttp.pvm.service.summary;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;

/**
 * Turns the result codes of a run into lines for the log.
 */
public class SummaryService {

    public String getValidationResultLine(WizardState wizardState) {
        return switch (wizardState.getValidationResult()) {
            case 1 -> "geen fouten gevonden";
            case 2 -> "fouten gevonden";
            case 3 -> "fatale fouten gevonden";
            case 4 -> "technische fout";
            default -> "niet gevalideerd";
        };
    }

    public String getSendingResultLine(WizardState wizardState) {
        return switch (wizardState.getSendingResult()) {
            case 1 -> "verzonden";
            // Only code 2 appends the upload message from the state, so a failed send shows its
            // cause.
            case 2 -> "verzenden mislukt: " + wizardState.getUploadingMsg();
            case 3 -> "niet verzonden wegens fatale fouten";
            case 4 -> "niet verzonden wegens een technische fout";
            case 6 -> "niet verzonden op verzoek van de gebruiker";
            // Codes 0, 5 and any other unlisted value read as plainly not sent.
            default -> "niet verzonden";
        };
    }
}
