/*
 * Declares one complete run on a selected file. A caller hands in the progress tracker and the
 * wizard state through the setters, can check the configuration on its own, and then starts the
 * run. The run returns an exit code and reports technical failures as TechErrorException.
 */
package nl.dorvolio.zorgttp.pvm.service.controller;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;

/**
 * One whole run on the selected file: validate, pseudonymise, report, pack and send.
 */
public interface PvmFileProcessor {
    AppExitCode runProcessing(DisplayController controller) throws TechErrorException;

    /**
     * Throws the checked ConfigValidationException, not a technical error, when the configuration
     * does not fit a run.
     */
    void validateConfig() throws ConfigValidationException;

    void setProgressTracker(ProgressTracker progressTracker);

    void setWizardState(WizardState wizardState);

    RouteCertificates listDestinations();
}
