/*
 * Puts two processors behind the single PvmFileProcessor interface. The shown code only wires
 * shared state: setWizardState passes one wizard state to both children, while the progress
 * tracker is only stored here. NeverEndingProgressTracker wraps a tracker so that the primary's
 * finish signal is swallowed, and IgnoreDisplayController stands in for a user. Concrete
 * subclasses must supply runProcessing, validateConfig, listDestinations and afterPropertiesSet,
 * because none of them is implemented here.
 */
package nl.dorvolio.zorgttp.pvm.service.controller.impl;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.InitializingBean;

/**
 * A primary processor and a secondary one on the same selection; a subclass decides when the
 * secondary runs. The result of the run is the primary's.
 */
public abstract class PvmFileProcessorWithSecondaryProcessor implements PvmFileProcessor, InitializingBean {
    /**
     * Also used by the static nested IgnoreDisplayController, which writes technical errors
     * through this logger.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(PvmFileProcessorWithSecondaryProcessor.class);

    protected PvmFileProcessor primary;
    protected PvmFileProcessor secondary;
    protected ProgressTracker progressTracker;
    protected WizardState wizardState;
    protected WorkingDirService workingDirService;
    protected PropertiesUtil propertiesUtil;

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {
        // The tracker is kept for subclasses and is not passed on to primary or secondary here.
        this.progressTracker = progressTracker;
    }

    @Override
    public void setWizardState(WizardState wizardState) {
        this.wizardState = wizardState;
        // This forwards only to children that are already set. setPrimary and setSecondary must
        // therefore come first, or a child set later does not get this wizard state.
        if (primary != null) {
            primary.setWizardState(wizardState);
        }
        if (secondary != null) {
            secondary.setWizardState(wizardState);
        }
    }

    public void setPrimary(PvmFileProcessor primary) {
        this.primary = primary;
    }

    public void setSecondary(PvmFileProcessor secondary) {
        this.secondary = secondary;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }

    /**
     * Passes everything on, except the end of the run: the run goes on after the primary.
     */
    public static class NeverEndingProgressTracker implements ProgressTracker {
        /**
         * Receives every call except setFinished(true).
         */
        private final ProgressTracker delegate;

        public NeverEndingProgressTracker(ProgressTracker delegate) {
            this.delegate = delegate;
        }

        @Override
        public void setDeterministic(boolean deterministic) {
            delegate.setDeterministic(deterministic);
        }

        @Override
        public boolean isDeterministic() {
            return delegate.isDeterministic();
        }

        @Override
        public void setMessage(String message) {
            delegate.setMessage(message);
        }

        @Override
        public void setMaxProgress(int maxProgress) {
            delegate.setMaxProgress(maxProgress);
        }

        @Override
        public int getMaxProgress() {
            return delegate.getMaxProgress();
        }

        @Override
        public void setProgress(int progress) {
            delegate.setProgress(progress);
        }

        @Override
        public void setFinished(boolean finished) {
            // Only a false finish reaches the delegate, so setFinished(true) from the primary is
            // dropped and the display still shows the run as busy. Whoever ends the whole run must
            // call setFinished(true) on the delegate itself.
            if (!finished) {
                delegate.setFinished(false);
            }
        }
    }

    /**
     * For runs without a user: sending is confirmed, technical errors are logged.
     */
    public static class IgnoreDisplayController implements DisplayController {
        @Override
        public boolean confirmSend(ProcessingResult result) {
            // Always true, so an unattended run sends without asking anyone.
            return true;
        }

        @Override
        public AppExitCode getExitCodeOnAbort() {
            // An abort in an unattended run is reported with the user-abort code.
            return AppExitCode.EXIT_CODE_USER_ABORT;
        }

        @Override
        public void showTechError(String message, String cause) {
            // Both texts go only to the error log. Nothing is shown, and this call does not stop
            // the run.
            LOGGER.error("Technische fout: {} (oorzaak: {})", message, cause);
        }
    }
}
