package nl.welmeno.zorgttp.pvm.service.controller;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Runs the delegate processor once for each input collected from the selected file: the files
 * of a folder (by name), or the files a list names. Each run has its own state with that input as
 * the selection. The runs stop at the first input that does not end with EXIT_CODE_OK; that code
 * is the result. When nothing is collected (null), the selection goes through
 * runWithoutCollection once.
 */
public class PvmMultiFileProcessor implements PvmFileProcessor {
    private static final Logger LOGGER = LoggerFactory.getLogger(PvmMultiFileProcessor.class);

    protected PvmFileProcessor delegate;
    protected WizardState wizardState;

    @Override
    public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
        File input = wizardState.getSelectedFile();
        List<File> inputs = collectInputs(input);
        // The collectInputs shown here never returns null; a subclass that returns null makes the
        // selection a single input.
        if (inputs == null) {
            return runWithoutCollection(delegate, input, controller);
        }
        // An empty folder or empty list runs nothing and still gives EXIT_CODE_OK.
        AppExitCode result = AppExitCode.EXIT_CODE_OK;
        for (File file : inputs) {
            LOGGER.info("Verwerken: {}", file);
            result = runFor(file, controller);
            if (result != AppExitCode.EXIT_CODE_OK) {
                LOGGER.error("Verwerking gestopt bij {}: {}", file, result);
                break;
            }
        }
        return result;
    }

    private AppExitCode runFor(File file, DisplayController controller) throws TechErrorException {
        // Each input gets its own WizardState built from wizardState, and the selection is set on
        // that one, not on wizardState.
        WizardState state = new WizardState(wizardState);
        state.setSelectedFile(file);
        // After the loop the delegate keeps the state of the last input run.
        delegate.setWizardState(state);
        return delegate.runProcessing(controller);
    }

    /**
     * @return the files of a folder, sorted by name, or else the files that the list names.
     */
    protected List<File> collectInputs(File input) throws TechErrorException {
        if (input.isDirectory()) {
            // Only plain files; subfolders are not entered.
            File[] files = input.listFiles(File::isFile);
            // listFiles gives null when the folder cannot be read.
            if (files == null) {
                throw new TechErrorException("Kan map " + input + " niet lezen");
            }
            // Sorted by path name as text, so "b10" comes before "b2".
            Arrays.sort(files);
            return Arrays.asList(files);
        }
        return readFileList(input);
    }

    /**
     * @return the files named in the list, one a line, relative to the list's folder; blank lines
     * are skipped.
     */
    protected List<File> readFileList(File input) throws TechErrorException {
        List<File> files = new ArrayList<>();
        try {
            // readAllLines decodes UTF-8; bytes that are not valid UTF-8 throw an IOException and
            // so end in TechErrorException.
            for (String line : Files.readAllLines(input.toPath())) {
                if (!line.isBlank()) {
                    // The name is trimmed, so " a.xml " names a.xml. A list without a parent
                    // folder gives a null parent, and the names then resolve against the working
                    // directory.
                    files.add(new File(input.getParentFile(), line.trim()));
                }
            }
        } catch (IOException e) {
            throw new TechErrorException("Kan lijst " + input + " niet lezen", e);
        }
        return files;
    }

    protected AppExitCode runWithoutCollection(PvmFileProcessor delegate, File input, DisplayController controller) throws TechErrorException {
        return runFor(input, controller);
    }

    @Override
    public void validateConfig() throws ConfigValidationException {
        delegate.validateConfig();
    }

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {
        delegate.setProgressTracker(progressTracker);
    }

    @Override
    public void setWizardState(WizardState wizardState) {
        // Kept so runProcessing can build each run's state from it, and passed on so the delegate
        // has a state before runProcessing.
        this.wizardState = wizardState;
        delegate.setWizardState(wizardState);
    }

    @Override
    public RouteCertificates listDestinations() {
        return delegate.listDestinations();
    }

    public void setDelegate(PvmFileProcessor delegate) {
        this.delegate = delegate;
    }
}
