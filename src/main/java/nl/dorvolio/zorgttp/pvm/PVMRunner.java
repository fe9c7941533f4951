/*
 * Runs one PVM processing of an input file, started from the command line or by a caller. main
 * checks the arguments, picks the Swing controller only when a display is available, and exits
 * with the number that run returns. run loads the route's Spring context, fills the wizardState
 * bean, and hands it and the progressTracker bean to the pvmProcessor bean. It then runs each
 * pre-execution step, each file validator, the configuration check and the processing, in that
 * order. The first failure stops the run with its own exit code, and the context is closed on
 * every return.
 */
package nl.dorvolio.zorgttp.pvm;

import java.awt.GraphicsEnvironment;
import java.io.File;
import java.security.Security;
import java.util.Objects;

import nl.dorvolio.zorgttp.pvm.core.AppInfo;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.gui.swing.SwingPVMControllerImpl;
import nl.dorvolio.zorgttp.pvm.preexecution.PreExecutionProcess;
import nl.dorvolio.zorgttp.pvm.preexecution.ProcessResult;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.FileValidator;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.support.FileSystemXmlApplicationContext;
import org.springframework.util.ResourceUtils;

/**
 * Starts PVM: {@code PVMRunner <route> <input file>}. The route is a Spring resource location
 * (a file path, or {@code classpath:routes/NAME.xml}); its bean {@code pvmProcessor} runs on the
 * input file, and the exit status is the number of the resulting {@link AppExitCode}.
 */
public class PVMRunner {
    private static final Logger LOGGER = LoggerFactory.getLogger(PVMRunner.class);

    public static void main(String[] args) {
        // Any other argument count is a usage error and ends the program with status 1 before
        // anything is loaded.
        if (args.length != 2) {
            System.err.println("Gebruik: PVMRunner <route> <invoerbestand>");
            System.exit(AppExitCode.EXIT_CODE_TECH_ERR.getCode());
        }
        DisplayController controller = GraphicsEnvironment.isHeadless()
                ? new IgnoreDisplayController() : new SwingPVMControllerImpl();
        System.exit(run(args[0], new File(args[1]), controller).getCode());
    }

    public static AppExitCode run(String route, File input, DisplayController controller) {
        // The BouncyCastle provider ("BC") is registered before any crypto work of a route.
        Security.addProvider(new BouncyCastleProvider());
        // A plain path is a file, also when absolute: Spring would read "/x.xml" relative to the working folder.
        String location = ResourceUtils.isUrl(route) ? route : "file:" + new File(route).getAbsolutePath();
        try (FileSystemXmlApplicationContext context = new FileSystemXmlApplicationContext(location)) {
            WizardState wizardState = context.getBean("wizardState", WizardState.class);
            wizardState.setSelectedFile(input);
            // The version is the jar manifest's Implementation-Version; without a manifest it is
            // null, and the fixed development label is used instead.
            wizardState.setAppInfo(new AppInfo("PVM",
                    Objects.requireNonNullElse(PVMRunner.class.getPackage().getImplementationVersion(), "ontwikkelversie")));
            PvmFileProcessor processor = context.getBean("pvmProcessor", PvmFileProcessor.class);
            processor.setWizardState(wizardState);
            processor.setProgressTracker(context.getBean("progressTracker", ProgressTracker.class));

            // A step reports a problem by returning a non-null result; the first one is logged and
            // ends the run as a technical error, so the later steps are not run.
            for (PreExecutionProcess process : context.getBeansOfType(PreExecutionProcess.class).values()) {
                ProcessResult result = process.execute();
                if (result != null) {
                    LOGGER.error("{}: {}", result.getTitle(), result.getMessage());
                    return AppExitCode.EXIT_CODE_TECH_ERR;
                }
            }
            // A validator returns null for an acceptable file and a text otherwise; the first
            // rejection ends the run with status 2, before any processing.
            for (FileValidator validator : context.getBeansOfType(FileValidator.class).values()) {
                String problem = validator.validate(input);
                if (problem != null) {
                    LOGGER.error("Bestand {} afgekeurd: {}", input, problem);
                    return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
                }
            }
            // Checked only after the file has passed, so a broken configuration is reported
            // through the ConfigValidationException branch below as a technical error.
            processor.validateConfig();
            AppExitCode code = processor.runProcessing(controller);
            LOGGER.info("Klaar: {}", code);
            return code;
        } catch (ConfigValidationException e) {
            LOGGER.error("Configuratie ongeldig: {}", e.getMessage());
            return AppExitCode.EXIT_CODE_TECH_ERR;
        } catch (Exception e) {
            LOGGER.error("Technische fout", e);
            return AppExitCode.EXIT_CODE_TECH_ERR;
        }
    }

    /**
     * Shows the progress of a run in the log.
     */
    public static class LoggingProgressTracker implements ProgressTracker {
        private boolean deterministic;
        private int maxProgress;

        @Override
        public void setDeterministic(boolean deterministic) {
            this.deterministic = deterministic;
        }

        @Override
        public boolean isDeterministic() {
            return deterministic;
        }

        @Override
        public void setMessage(String message) {
            LOGGER.info(message);
        }

        @Override
        public void setMaxProgress(int maxProgress) {
            this.maxProgress = maxProgress;
        }

        @Override
        public int getMaxProgress() {
            return maxProgress;
        }

        @Override
        public void setProgress(int progress) {
            // Progress is logged at debug level against the last maximum: setMaxProgress(10) then
            // setProgress(3) logs "Voortgang 3/10".
            LOGGER.debug("Voortgang {}/{}", progress, maxProgress);
        }

        @Override
        public void setFinished(boolean finished) {
            // Only the end of processing is logged; setFinished(false) writes nothing.
            if (finished) {
                LOGGER.info("Verwerking afgerond");
            }
        }
    }
}
