/*
 * Runs a primary processor and, only when its exit code counts as a failure and a secondary is
 * set, runs that secondary as a failure processor. Before the secondary starts, the working
 * directory is listed in the log, the primary's report is copied next to itself with a "_fif"
 * suffix, and the directory is cleaned. When the run goes through the Swing GUI, a failure counts
 * only after setGuiFailureSignaled(true) has been called. The shared progress tracker is set
 * finished after the primary, and any secondary, have returned.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;

import org.apache.commons.io.FileUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PvmFileProcessorWithFailureProcessor extends PvmFileProcessorWithSecondaryProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PvmFileProcessorWithFailureProcessor.class);
    /**
     * Stays false until setGuiFailureSignaled changes it; while false, a run through
     * SwingPVMControllerImpl never counts as failed, whatever its exit code.
     */
    private boolean guiFailureSignaled = false;


    @Override
    public void validateConfig() throws ConfigValidationException {
        // Primary configuration errors propagate, but a missing secondary is only logged, so this
        // processor can still run with no failure path.
        this.primary.validateConfig();
        if (secondary == null) {
            LOGGER.error("Failure (secondary) processor not set. Are you sure that this is intentional?");
        }
        else {
            this.secondary.validateConfig();
        }
    }

    public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
        // The primary gets a tracker wrapped around the shared one; the shared tracker itself is
        // set finished only at the end of this method.
        PvmFileProcessorWithSecondaryProcessor.NeverEndingProgressTracker trackerForPrimary = new NeverEndingProgressTracker(super.progressTracker);

        super.primary.setProgressTracker(trackerForPrimary);
        AppExitCode result = super.primary.runProcessing(controller);
        // The primary's exit code is returned even when the secondary runs, so the secondary's
        // outcome never changes the result.
        if (isFailure(result, controller) && super.secondary != null) {
            LOGGER.info("Running failure processor, first processor's result: " + result);
            runSecondaryProcessing();
        }
        else {
            LOGGER.debug("Not running failure processor.");
        }
        super.progressTracker.setFinished(true);
        return result;
    }

    /**
     * Determine whether the processing has failed. Failure is defined as
     * an uploading or validation error, or a technical error.
     *
     * @param result from previous phase of processing.
     * @param controller is the display controller, to see whether processing
     *                   was done through the GUI (in which case the failure
     *                   signal applies too).
     * @return true is processing failed, false otherwise.
     */
    protected boolean isFailure(AppExitCode result, DisplayController controller) {
        // For example, a GUI run with the signal still false and EXIT_CODE_TECH_ERR gives false;
        // once the signal is true the same code gives true. Non-GUI controllers are judged by the
        // exit code alone.
        if (!this.guiFailureSignaled && controller instanceof SwingPVMControllerImpl) {
            // wait for signal
            return false;
        }
        return (result == AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR
                || result == AppExitCode.EXIT_CODE_UPLOADING_ERR
                || result == AppExitCode.EXIT_CODE_TECH_ERR);
    }

    protected void clean(WorkingDirService workingDirService) throws TechErrorException {
        File dir = workingDirService.getWorkingDir();
        // The listing logged before and after the clean shows which files the clean removed; the
        // report is copied before the clean starts.
        String contents = ls(dir);
        LOGGER.info("working-dir (" + dir + "):\n" + contents);

        copyReportToAlt();

        workingDirService.clean();
        if (dir.exists()) {
            contents = ls(dir);
            LOGGER.debug("(after clean) working-dir:\n" + contents);
        }
    }

    /**
     * Try to copy the report to alternative location, so that the file can be used by
     * a failure processor.
     */
    protected void copyReportToAlt() {
        if (this.wizardState.getReportLocation() == null) {
            return; // the primary failed before it made a report
        }
        final File report = new File(this.wizardState.getReportLocation());
        // The copy's path is the report location plus "_fif". deleteOnExit registers its removal
        // at JVM exit even when no copy is made.
        final File alt    = new File(this.wizardState.getReportLocation() + "_fif");
        // ensure alt is deleted on exit.
        alt.deleteOnExit();
        // Only a regular file longer than 10 bytes is copied; a failed copy is logged at debug
        // level and otherwise ignored.
        if (report.exists() && report.isFile() && report.length() > 10) {

            try {
                FileUtils.copyFile(report, alt);
            }
            catch (IOException e) {
                LOGGER.debug("Copy to alt failed...", e);
            }
        }
    }

    String ls(File dir) {
        StringBuilder buf = new StringBuilder();
        // Writes one "name<TAB>size" line per entry; on an IOException the lines gathered so far
        // are still returned.
        try (DirectoryStream<Path> ls = Files.newDirectoryStream(Paths.get(dir.getPath()))) {
            for (Path f : ls) {
                buf.append(f.getFileName()).append("\t").append(f.toFile().length()).append("\n");
            }
        }
        catch (IOException e) {
            LOGGER.warn("Could not list " + dir.getPath() + ": " + e.getMessage(), e);
        }
        return buf.toString();
    }

    public void runSecondaryProcessing() {
        try {
            // Every exception from these steps is caught and logged, so a failing secondary never
            // aborts runProcessing.
            clean(this.workingDirService);

            this.propertiesUtil.createPvgProperties(null);

            DisplayController ignoreDisplayController = new IgnoreDisplayController();

            // The secondary gets a new WizardState built from the current one and an
            // IgnoreDisplayController, rather than the primary's state and display.
            WizardState dummyWizardState = new WizardState(this.wizardState);

            this.secondary.setWizardState(dummyWizardState);
            this.secondary.runProcessing(ignoreDisplayController);

        } catch (Exception exception) {
            LOGGER.warn("A problem occurred during the secondary processing, see debug logging for details.: " + exception);
            LOGGER.debug(String.valueOf(exception), exception);
        }
    }

    /**
     * Set the failure signal.
     *
     * @param guiFailureSignaled is whether the failure signal has been set to true.
     */
    public void setGuiFailureSignaled(boolean guiFailureSignaled) {
        this.guiFailureSignaled = guiFailureSignaled;
    }

    @Override
    public void afterPropertiesSet() throws Exception {
        // The secondary is not checked here, which matches validateConfig accepting a null
        // secondary.
        if (this.primary == null
                || this.wizardState == null
                || this.progressTracker == null
                || this.workingDirService == null) {
            throw new RuntimeException(
                    "Please initialize the primary and secondary processors as normal. " +
                            "Set only the \"primary\", \"secondary\", \"progressTracker\", " +
                            "\"workingDirService\" and \"wizardState\" properties on the " +
                            "PvmFileProcessorWithSecondaryProcessor."
            );
        }
    }

    public RouteCertificates listDestinations() {
        return this.primary.listDestinations();
    }
}
