/*
 * Checks which exit codes of the primary processor make PvmFileProcessorWithFailureProcessor run
 * its secondary one, using Fixed doubles that return a chosen code and count their calls. For
 * every AppExitCode the wrapper must return the primary's code unchanged. The secondary must run
 * exactly once only after fatal validation, uploading and technical errors. A second test checks
 * that, under the Swing controller, a technical error counts as a failure only after
 * setGuiFailureSignaled(true).
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.EnumSet;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.PVMRunner;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * When the failure processor runs its secondary processor, which sends the failure report.
 */
class PvmFileProcessorWithFailureProcessorTest {

    @TempDir
    Path dir;

    /** A processor that ends with a given code and counts its runs. */
    static class Fixed implements PvmFileProcessor {
        /**
         * Defaults to OK, so a secondary whose result is never set ends normally.
         */
        AppExitCode result = AppExitCode.EXIT_CODE_OK;
        int runs;

        @Override
        public AppExitCode runProcessing(DisplayController controller) {
            // The count lets the test check how many times the wrapper called this processor.
            runs++;
            return result;
        }

        @Override
        public void validateConfig() {
        }

        @Override
        public void setProgressTracker(ProgressTracker progressTracker) {
        }

        @Override
        public void setWizardState(WizardState wizardState) {
        }

        @Override
        public RouteCertificates listDestinations() {
            return null;
        }
    }

    @Test
    void failureReportFollowsFatalUploadAndTechnicalErrorsEvenWithoutReport() throws Exception {
        EnumSet<AppExitCode> failures = EnumSet.of(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
                AppExitCode.EXIT_CODE_UPLOADING_ERR, AppExitCode.EXIT_CODE_TECH_ERR);
        // New doubles and a new wrapper are built for each code, so each secondary's count starts
        // at zero.
        for (AppExitCode code : AppExitCode.values()) {
            Fixed primary = new Fixed();
            Fixed secondary = new Fixed();
            primary.result = code;
            PvmFileProcessorWithFailureProcessor p = new PvmFileProcessorWithFailureProcessor();
            p.setPrimary(primary);
            p.setSecondary(secondary);
            // The wrapper gets its tracker, wizard state, working-dir service and properties
            // before runProcessing. Both folders live under the test's temp directory, and the
            // Fixed doubles write no report there.
            p.setProgressTracker(new PVMRunner.LoggingProgressTracker());
            p.setWizardState(new WizardState());
            WorkingDirService work = new WorkingDirService();
            work.setBaseDir(dir.resolve("work").toFile());
            p.setWorkingDirService(work);
            PropertiesUtil properties = new PropertiesUtil();
            properties.setAppDataDir(dir.toString());
            p.setPropertiesUtil(properties);

            assertEquals(code, p.runProcessing(new IgnoreDisplayController()));
            // The code name is the assertion message, so a failure shows which exit code gave the
            // wrong count.
            assertEquals(failures.contains(code) ? 1 : 0, secondary.runs, code.name());
        }
    }

    @Test
    void guiRunWaitsForTheFailureSignal() {
        PvmFileProcessorWithFailureProcessor p = new PvmFileProcessorWithFailureProcessor();
        // Without a signal the test expects a technical error not to count as a failure yet.
        assertFalse(p.isFailure(AppExitCode.EXIT_CODE_TECH_ERR, new SwingPVMControllerImpl()));
        p.setGuiFailureSignaled(true);
        assertTrue(p.isFailure(AppExitCode.EXIT_CODE_TECH_ERR, new SwingPVMControllerImpl()));
    }
}
