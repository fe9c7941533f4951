/*
 * Limits the multi-file processor to directories and list files whose names match listFilePattern;
 * for any other input it runs the delegate alone, passing it only the controller.
 */
package nl.welmeno.zorgttp.pvm.service.controller;

import java.io.File;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.DisplayController;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;

public class MultiFileProcessorForListOrDirectoryOnly extends PvmMultiFileProcessor {

    private String listFilePattern = "(?)pvm_.*\\.lst";

    @Override
    protected List<File> collectInputs(File input) throws TechErrorException {
        // matches needs the whole file name to fit the pattern, not just a part of it.
        if(input.isDirectory() || input.getName().matches(this.listFilePattern)) {
            return super.collectInputs(input);
        } else {
            return null;// neither a directory nor a list file: nothing to collect
        }
    }

    @Override
    protected AppExitCode runWithoutCollection(PvmFileProcessor delegate, File input, DisplayController controller) throws TechErrorException {
        // The input file is not passed on; only the controller reaches the delegate.
        return delegate.runProcessing(controller);
    }

    public void setListFilePattern(String listFilePattern) {
        this.listFilePattern = listFilePattern;
    }
}
