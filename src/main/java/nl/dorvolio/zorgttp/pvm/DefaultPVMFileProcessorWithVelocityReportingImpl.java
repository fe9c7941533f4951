package nl.dorvolio.zorgttp.pvm;

import java.io.File;
import java.util.Objects;

import nl.dorvolio.zorgttp.pvm.reporting.DefaultProcessingResult;
import nl.dorvolio.zorgttp.pvm.reporting.FatalFirstComparator;
import nl.dorvolio.zorgttp.pvm.reporting.ReportWriter;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Adds file-based reporting through ReportWriter to the base processor and uses
 * DefaultProcessingResult for the results.
 */
public class DefaultPVMFileProcessorWithVelocityReportingImpl extends BasePVMFileProcessor {

    private static final Logger LOGGER = LoggerFactory.getLogger(
			DefaultPVMFileProcessorWithVelocityReportingImpl.class );

    private Integer maxSameTypeError = null;
    protected ReportWriter reportGenerator;

	/**
	 * We always start with preparing the reports generators to 
	 * determine different names (just an extension!) for the .report and .pvm.txt files
	 * that will be generated lateron
	 */
	@Override
    public final AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
		// It's important that we fill the file names for the output in advance, as they are 
		// applying additional filename extensions to differentiate names for generated temp outputs
		reportGenerator.createReportFileNames( wizardState.getSelectedFile() );
        return runProcessingWithReport(controller);
	}

	/**
	 * Runs the base processing once the report file names are known.
	 */
	public AppExitCode runProcessingWithReport(DisplayController controller) throws TechErrorException {
		return super.runProcessing(controller);
	}


	@Override
	protected ResultingReport generateReport(ProcessingResult result, File inputFile) throws TechErrorException {
		// The cast relies on createProcessingResult below always returning a
		// DefaultProcessingResult.
		return reportGenerator.generate((DefaultProcessingResult)result, inputFile);
	}


	@Override
	protected void generateReportAfterSending(ProcessingResult result, File selectedFile) {
		// A failure while updating the report after sending is only logged, so the exit code
		// already chosen is kept.
		try {
			reportGenerator.generateDetailedReport((DefaultProcessingResult)result, selectedFile);	
		} catch (Exception exception) {
			LOGGER.error("Problem occurred during update of report with sending result: {}", exception.getMessage(), exception);
		}
	}



	@Override
    protected boolean hasFatalErrors(ProcessingResult result) {
        return result.isThereAnyFatalError();
    }

	@Override
    protected boolean hasAnyErrors(ProcessingResult result) {
        return result.isThereAnyError();
    }

	@Override
    protected ProcessingResult createProcessingResult() {
		LOGGER.debug("returning DefaultProcessingResult");
		DefaultProcessingResult result = new DefaultProcessingResult( getErrorIgnoreList() );
		// Without a configured sorter, FatalFirstComparator is used.
		result.setErrorSorter( Objects.requireNonNullElseGet( validationErrorSorter, FatalFirstComparator::new ) );
		// A null limit keeps the default of DefaultProcessingResult.
		if ( this.maxSameTypeError != null ) {
			result.setMaxSameTypeError( this.maxSameTypeError );
		}
        return result;
    }

    public void setReportGenerator(ReportWriter reportGenerator) {
		this.reportGenerator = reportGenerator;
	}

	public void setMaxSameTypeError(Integer maxSameTypeError) {
		this.maxSameTypeError = maxSameTypeError;
	}
}
