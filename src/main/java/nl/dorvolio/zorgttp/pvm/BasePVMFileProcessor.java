/*
 * Runs one processing pass over a selected input file. It checks the file name, then streams the
 * file's XML events, optionally through a record-shuffling reader, into a general XML processor.
 * That processor writes an encrypted temporary output and an encrypted pseudonym file in the
 * working directory. After that a report is built, the output is packed into a zip and, once the
 * controller confirms, sent through the PVG service. Outcomes are stored in the shared wizard
 * state as numeric validation and sending results and returned as an exit code. Result creation,
 * report generation and the error checks are hooks that subclasses supply; all collaborators are
 * injected through setters before runProcessing is called.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.regex.Pattern;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.core.AppInfo;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.core.PvmConfig;
import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.i18n.RequiredTranslatorKeys;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigFileValidator;
import nl.dorvolio.zorgttp.pvm.service.configvalidator.ConfigValidationException;
import nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor;
import nl.dorvolio.zorgttp.pvm.service.controller.ReportSendingCondition;
import nl.dorvolio.zorgttp.pvm.service.outgoingfilepacker.OutgoingFilePacker;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.service.pvg.RouteCertificates;
import nl.dorvolio.zorgttp.pvm.service.reportgen.ResultingReport;
import nl.dorvolio.zorgttp.pvm.service.summary.SummaryService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt.SessionCipherStreams;
import nl.dorvolio.zorgttp.pvm.xml.CharacterValidatingXMLEventWriter;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.RecordShufflingEventReader;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.TypeAwareShuffleControl;
import nl.dorvolio.zorgttp.pvm.xml.validation.DestinationCertificateValidator;
import nl.zorgttp.core.i18n.ITranslator;
import nl.zorgttp.core.multipart.MultipartTransportCommonConstant;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Base implementation of {@link nl.dorvolio.zorgttp.pvm.service.controller.PvmFileProcessor}
 * <p>
 * Inject 'outgoingFilePacker' and 'pvgService' services
 */
public class BasePVMFileProcessor implements PvmFileProcessor {
	private static final Logger LOGGER = LoggerFactory.getLogger(BasePVMFileProcessor.class);

	protected ITranslator translator;
	protected RequiredTranslatorKeys requiredTranslatorKeys;
	protected ConfigFileValidator configValidator;
	protected PvmConfig pvmConfig;
	protected WizardState wizardState;
	protected ProgressTracker progressTracker;
	protected SummaryService summaryService;
	protected GeneralXMLProcessor xmlProcessor;
	protected ZorgTTPXMLInputFactory inputFactory;
	protected WorkingDirService workingDirService;
	/**
	 * Character set handed to the output writer factory when the encrypted output writer is
	 * created.
	 */
	protected String outputCharSet = "UTF-8";
	protected PVGService pvgService;
	protected OutgoingFilePacker outgoingFilePacker;
	//set to null to indicate no custom error sorter must be used
	protected Comparator<ValidationDescription> validationErrorSorter;
    /**
     * Not read in this class; subclasses reach it through getErrorIgnoreList.
     */
    protected List<Integer> errorIgnoreList;
    /**
     * Checked in list order by lookupExceptionValidator, and the first match wins; the setter may
     * replace it with null, which means no exception is handled as a validation error.
     */
    protected List<DefaultExceptionAsErrorValidator> handledExceptions = new ArrayList<>();
    /**
     * Null or blank means no extra name check; otherwise the whole file name must match this
     * regular expression.
     */
    protected String fileNamePattern = "";
    /**
     * A positive value wraps the reader in a RecordShufflingEventReader with this buffer size;
     * zero or a negative value leaves the reader unwrapped.
     */
    private int eventBufferLimit = 200000;
    private ShuffleControl shuffleControl = new TypeAwareShuffleControl();
    private DestinationCertificateValidator destinationCertificateValidator;
    /**
     * Same factory that setXmlCompatibleInput(false) installs, so the default is
     * character-validating output.
     */
    private PVMOutputWriterFactory outputWriterFactory = new CharacterValidatingXMLEventWriter.OutputWriterFactory();
    protected ReportSendingCondition sendReport = ReportSendingCondition.ALWAYS;
    /**
     * Only steers the debug message in createOutputWriter; the actual writer choice happens when
     * setXmlCompatibleInput swaps outputWriterFactory.
     */
    private boolean xmlCompatibleInput = false;
    
    /**
     * Wizard codes set here: validation result 1 without errors, 2 with errors, 3 with fatal
     * errors, 4 on a technical error when still 0; sending result 3 on fatal errors, 6 when the
     * user declines, 4 on a technical error. createProcessingResult must return a result, since it
     * is used before the try block starts.
     */
    @Override
    public AppExitCode runProcessing(DisplayController controller) throws TechErrorException {
    	ProcessingResult result  = createProcessingResult();
        result.setAppName( wizardState.getAppInfo().getAppName() );
        result.setPvmVersion( wizardState.getAppInfo().getAppVersion() );

        ResultingReport resultingReport = null;
        try {
            File inputFile = getFileToProcess();

            // Attributes are read only to log the size; a missing file makes readAttributes throw,
            // which ends in the outer catch as a technical error.
            BasicFileAttributes fileAttributes = Files.readAttributes(inputFile.toPath(), BasicFileAttributes.class );
            LOGGER.debug("Start processing {} ({} bytes)",
            		inputFile.getAbsolutePath(),
            		inputFile.exists() && fileAttributes.isRegularFile() ? fileAttributes.size() : null );

            result.setStartProcessingDate(new Date());
            progressTracker.setDeterministic(true);
            progressTracker.setMessage(translator.getText("wizard.screen2.validating"));

            // A bad name does not stop processing; it adds error descriptions to the result, which
            // later drive the validation result.
            validateFileName(result, inputFile.getName());
            // The validator is wired to the PVG service and to the XML processor as pseudonym type
            // listener before any event is read.
            if ( destinationCertificateValidator != null ) {
            	destinationCertificateValidator.setPvgService(pvgService);
            	destinationCertificateValidator.setPseudonymTypeListener(xmlProcessor);
            }

            OutputStream fos = null;
            try {

                // When the factory returns null, the whole processing block is skipped and no
                // output or pseudonym file is written; the run still goes on to the report.
                XMLEventReader reader = wrapInShuffler( inputFactory.createXMLEventReader(inputFile, progressTracker));
                if (reader != null) {
                    progressTracker.setMessage(translator.getText("wizard.screen2.processing"));
                    progressTracker.setDeterministic(true);

                    //TODO: remove magic numbers!
                    progressTracker.setMaxProgress(100);

                    // Closed in the finally block below even when processing fails.
                    fos = createEncryptedFileOutputStream();

                    XMLEventWriter writer = createOutputWriter(fos);

                    // Create an encrypted output stream for pseudonyms, using the same system as temporary file
                    String encryptedPseudonymFileName = SessionCipherStreams.addEncryptedExtension( "pseudonyms.pvg");
                    File encryptedPseudonymfile = new File(workingDirService.getWorkingDir(), encryptedPseudonymFileName);
                    // Pseudonyms get their own encrypted file next to the temporary output,
                    // wrapped in the same session cipher under the plain name "pseudonyms.pvg".
                    OutputStream encryptedOut = SessionCipherStreams.cipherEncryptOutputStream("pseudonyms.pvg", new FileOutputStream( encryptedPseudonymfile ) );
                    LOGGER.debug("Writing pseudonyms to {}", encryptedPseudonymfile.getAbsolutePath() );
                    // Create a print writer on top of it
                    PrintWriter pseudos = new PrintWriter(encryptedOut);

                	// Reads all events, writes processed output to writer and pseudonyms to
                	// pseudos, and fills the result counts and errors while moving the progress
                	// tracker.
                	xmlProcessor.process(reader, writer, pseudos, result, progressTracker);

            		// The writer is closed here, before fos is closed in the finally, so that
            		// buffered events reach the encrypted stream.
            		writer.close();
            		pseudos.flush();
            		pseudos.close();
            		// PrintWriter swallows IOExceptions, so checkError is the only signal that the
            		// pseudonym file is incomplete; the thrown IOException is then treated like
            		// any other processing exception below.
            		if (pseudos.checkError()) throw new IOException("Writing pseudonyms.pvg failed");

                    reader.close();
                    // Jumps to the maximum, 100 as set above, regardless of what the processor
                    // reported.
                    progressTracker.setProgress(
                    		progressTracker.getMaxProgress() );
                }

            } catch (Exception e) {
                // Any exception from this block, including a TechErrorException from creating the
                // output stream, becomes a result error when a configured validator matches; the
                // run then continues to the report. Any other exception is wrapped and handled by
                // the outer catch.
                if ( isHandledAsFatalValidationError(e) ) {
                	LOGGER.debug("handling an exception as fatal validation error: '{}'", e.getMessage() );
                	fatalException(result, e );
                } else {
                	LOGGER.debug("hiding this exception", e);
                    throw new TechErrorException("Unexpected technical error", e);
                }
            } finally {
            	// Close failures are ignored so that they cannot hide the processing outcome.
            	if (fos != null) {
            		try {
            			fos.close();
            		} catch ( IOException e) {
            			//We can't do anything anymore
            		}
            	}
            }

            LOGGER.debug("End processing {} ps:{}(+{})",
            		inputFile.getAbsolutePath(),
            		result.getGeneratedPseudonymCount(), result.getEmptyPseudonymCount());

            result.setEndProcessingDate(new Date());
            progressTracker.setMessage(translator.getText("wizard.screen2.generating-report"));
            // Report is built before the fatal check, so a report location exists even for runs
            // that end with fatal errors.
            resultingReport = generateReport(result, wizardState.getSelectedFile());
            
            if ( resultingReport != null && resultingReport.getReport() != null ) {
            	wizardState.setReportLocation(resultingReport.getReport().toString());
            }
            
            // Fatal errors end the run without packing or sending; the finally block still updates
            // the report and prints the summary.
            if (hasFatalErrors(result)) {
                wizardState.setSendingResult(3);
                wizardState.setValidationResult(3);
                LOGGER.error("There are some FATAL errors after validation process is finished. PVM process will exit without sending {} to ZorgTTP.",
                		inputFile);
                return AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR;
            }

            // Needs generateReport to have returned a report here; its header file is the
            // candidate for packing.
            File reportToSend = resultingReport.getReportHeader();
        	File finalReportToSend;
            if (hasAnyErrors(result)) {
                wizardState.setValidationResult(2);
                
                // The configured condition may turn the header into null for this validation
                // result; pack then receives null.
                finalReportToSend = sendReport.convertReportToNullIfSendingIsNotAllowed(reportToSend, wizardState.getValidationResult());

                String logMessage = "There are some errors after validation process is finished."
					+ ( finalReportToSend != null ? " See " + finalReportToSend.getAbsolutePath() : "" ); 
                LOGGER.error(logMessage);
            } else {
                wizardState.setValidationResult(1);
                finalReportToSend = sendReport.convertReportToNullIfSendingIsNotAllowed(reportToSend, wizardState.getValidationResult());
            }

            // Returns the packed file name that send uploads.
            String filename = pack(finalReportToSend, progressTracker);

            // A declined confirmation records sending result 6 and returns the controller's own
            // abort code instead of a fixed one.
            if ( controller.confirmSend(result) ) {
                return send(filename);
            } else {
                wizardState.setSendingResult(6);
                return controller.getExitCodeOnAbort();
            }
        } catch (Exception e) {
            // Also catches the TechErrorException thrown by the inner catch. The second argument
            // is the cause as text, so an exception without a cause shows "null".
            LOGGER.error("TechError", e);
            controller.showTechError(e.getMessage() + getCausingFileAndAppInfoAsString(), e.getCause() + "");
            // A validation result already set to 1, 2 or 3 is kept; only an untouched 0 becomes 4.
            if (wizardState.getValidationResult() == 0) {
                wizardState.setValidationResult(4);
            }
            wizardState.setSendingResult(4);
            return AppExitCode.EXIT_CODE_TECH_ERR;
        } finally {
        	// Runs on every exit path; the report is only regenerated when the first report
        	// exists, and then carries the final sending result.
        	if ( resultingReport != null ) {
    			// The report has been generated earlier, so update it with the sending result
    			result.setSendingResult( wizardState.getSendingResult() );
    			// It's here, that our reports are adjusted to show/send sending results
    			generateReportAfterSending(result, wizardState.getSelectedFile() );
        	}
            progressTracker.setFinished(true);
            printSummary();
        }
    }


    /**
     * Adjust report with results from sending
     */
    protected void generateReportAfterSending(ProcessingResult result, File selectedFile) {
		// NOP to be redefined in subclasses!		
	}

    
    public AppExitCode send(String filename) throws TechErrorException {
        // Upload progress cannot be measured, so the tracker is switched to indeterminate before
        // delegating; the PVG service's exit code is returned unchanged.
        progressTracker.setDeterministic(false);
        progressTracker.setMessage(translator.getText("wizard.screen2.uploading"));
        return pvgService.sendToDestinations(filename, wizardState);
    }

    public ProgressTracker getProgressTracker() {
        return progressTracker;
    }

    /**
     * @deprecated Use {@link #setSendReport(String)} instead.
     */
	@Deprecated
	public void setSendReportOnErrorOnly(boolean sendReportOnErrorOnly) {
		LOGGER.warn("Method setSendReportOnErrorOnly(boolean) is deprecated. Set sendReport property through method setSendReport(String) instead.");
		// true maps to ON_ERRORS_ONLY and false to ALWAYS, by enum name through setSendReport.
		if (sendReportOnErrorOnly) {
			setSendReport(ReportSendingCondition.ON_ERRORS_ONLY.name());
		} else {
			setSendReport(ReportSendingCondition.ALWAYS.name());
		}
	}

	protected File getFileToProcess() throws TechErrorException {
		// Hook for subclasses; by default the file chosen in the wizard. pack and the report calls
		// still use wizardState.getSelectedFile directly.
		return wizardState.getSelectedFile();
	}

	/**
	 * Returns the selected file name and the application name and version, each prefixed
	 * with a space, or an empty string for parts that are not available.
	 */
	protected String getCausingFileAndAppInfoAsString() {
		return formatSelectedFilenameOrEmpty() + formatAppAndVersionOrEmpty();
	}

	protected String formatSelectedFilenameOrEmpty() {
		String file =  "";
		File selectedFile = null;
		if (wizardState != null) {
			selectedFile = wizardState.getSelectedFile();
		}
		// A missing wizard state, missing file or blank name all give an empty string.
		if ((selectedFile != null) && StringUtils.isNoneBlank(selectedFile.getName())) {
			file = " " + selectedFile.getName();
		}
		return file;
	}

	protected String formatAppAndVersionOrEmpty() {
		AppInfo appInfo = null;
		if (wizardState != null) {
			appInfo = wizardState.getAppInfo();
		}
		if (appInfo != null) {
			// Example: name "PVM" with a blank version gives ("PVM" + " " + "").trim() = "PVM",
			// returned as " (PVM)"; when both are blank, the trimmed string is empty and "" is
			// returned.
			String app = (StringUtils.defaultIfBlank(appInfo.getAppName(), "")
					+ " "+ StringUtils.defaultIfBlank(appInfo.getAppVersion(), "")).trim();
			if (StringUtils.isNoneBlank(app)) {
				return " ("+app+")";
			}
		}
		return "";
	}

	protected ResultingReport generateReport(ProcessingResult result, File inputFile) throws TechErrorException {
		// Base returns no report; runProcessing dereferences the report once the fatal check
		// passes, so subclasses provide one.
		return null;
	}

	protected ProcessingResult createProcessingResult() {
		// Base has no result type; subclasses must return one, because runProcessing calls it
		// immediately.
		return null;
	}

	protected boolean hasAnyErrors(ProcessingResult result) {
		// Base never reports errors, which would leave the validation result at 1.
		return false;
	}

	protected boolean hasFatalErrors(ProcessingResult result) {
		// Base never reports fatal errors, so runProcessing always goes on to packing.
		return false;
	}

	protected boolean isHandledAsFatalValidationError(Exception e) {
		return lookupExceptionValidator(e) != null;
	}

	protected void fatalException(ProcessingResult result, Exception e ) {
		// Expects a matching validator; runProcessing only calls this after
		// isHandledAsFatalValidationError returned true.
		lookupExceptionValidator(e).addError(result, e );
	}

	protected DefaultExceptionAsErrorValidator lookupExceptionValidator(Exception e ) {
		// Example: with validators for IOException then Exception, a FileNotFoundException matches
		// the first one, because matching uses isAssignableFrom.
		if ( handledExceptions != null ) {
			for (DefaultExceptionAsErrorValidator v : handledExceptions) {
				if ( v.isHandling(e) ) {
					return v;
				}
			}
		}
		return null;
	}

	protected OutputStream createEncryptedFileOutputStream() throws TechErrorException {
		//create a temp file
		String outputFileName = SessionCipherStreams.addEncryptedExtension( "temp.txt" );
		// The file is named by adding the encrypted extension to "temp.txt" in the working
		// directory; FileOutputStream truncates a file left by an earlier run.
		try {
			File outputFile = new File(workingDirService.getWorkingDir(),
					outputFileName);
			return SessionCipherStreams.cipherEncryptOutputStream("temp.txt", new FileOutputStream( outputFile ) );
		} catch ( IOException e) {
			throw new TechErrorException("Could not create encrypted outputstream to " + outputFileName, e);
		}
	}


    protected XMLEventWriter createOutputWriter(OutputStream fos) throws XMLStreamException, FactoryConfigurationError, IOException,
            TechErrorException {
        // Only reports the mode; the writer factory itself is chosen in setXmlCompatibleInput
        if ( xmlCompatibleInput ) {
        	LOGGER.debug("Turn off XML 1.0 compatible input to enable continuous character validation for XML output");
        } else {
        	LOGGER.debug("Turn on XML 1.0 compatible input to avoid continuous character validation (and increase performance)");
        }
		// Whichever factory is current is used, including one set later through
		// setOutputWriterFactory, independent of the flag logged above.
		return outputWriterFactory.createOutputWriter(fos, outputCharSet);
	}

    protected String pack(final File reportFile, final ProgressTracker progressTracker) throws TechErrorException {
        LOGGER.info("Preparing data for sending ...");
        progressTracker.setMessage(translator.getText("wizard.screen2.packing"));
        progressTracker.setDeterministic(false);

        // Checked before any file name work, so a missing packer fails with a technical error
        // instead of a null dereference.
        if ( outgoingFilePacker == null ) {
            throw new TechErrorException("Outgoing file packer service can not be found!");
        }

        // The zip is named after the wizard's selected file.
        String outputFilename = asZip( wizardState.getSelectedFile().getName() );
        return outgoingFilePacker.pack( reportFile, outputFilename );
    }

    /**
     * Calculate the filename for the PVM zipped file.
     * @param filename source file name
     * @return filename with its last extension replaced by ".zip"
     */
    protected String asZip( String filename ) {
    	// Example: "data.v2.xml" gives "data.v2.zip"; a name without a dot such as "data" is kept
    	// whole by substringBeforeLast, giving "data.zip".
    	return StringUtils.substringBeforeLast( filename, "." ) + ".zip";
	}

	protected XMLEventReader wrapInShuffler(XMLEventReader reader ) {
        // A null reader stays null so that runProcessing can skip processing.
        return reader == null ? null :
        	eventBufferLimit > 0
        	? new RecordShufflingEventReader( reader, eventBufferLimit, shuffleControl )
        	: reader;
    }

    @Override
    public void validateConfig() throws ConfigValidationException {
        // Translator keys are validated before the PVM configuration; the first failure stops
        // validation with a ConfigValidationException.
        configValidator.validate( translator, requiredTranslatorKeys );
        configValidator.validatePvmConfig(pvmConfig);
    }

    protected void printSummary() {
        // Summary lines are derived from the wizard state codes set in runProcessing.
        LOGGER.info("Validation result: {}", 	summaryService.getValidationResultLine(wizardState));
        LOGGER.info("   Sending result: {}", 	summaryService.getSendingResultLine(wizardState));
    }

    public void setConfigValidator(ConfigFileValidator configValidator) {
        this.configValidator = configValidator;
    }

    public void setOutgoingFilePacker(OutgoingFilePacker packer) { this.outgoingFilePacker = packer; }

    @Override
    public void setProgressTracker(ProgressTracker progressTracker) {
        this.progressTracker = progressTracker;
    }

    public void setPvgService(PVGService pvgService) {
        this.pvgService = pvgService;
    }

    /**
     * Kan worden opgeroepen door Gui om voor te laten lezen welke bestemmingen er aanwezig in deze omgeving.
     */
    @Override
    public RouteCertificates listDestinations() {
        return pvgService.listDestinations();
    }

    public void setPvmConfig(PvmConfig pvmConfig) {
        this.pvmConfig = pvmConfig;
    }

    public void setRequiredTranslatorKeys(RequiredTranslatorKeys requiredTranslatorKeys) {
        this.requiredTranslatorKeys = requiredTranslatorKeys;
    }

    public void setSummaryService(SummaryService summaryService) {
        this.summaryService = summaryService;
    }

    public void setTranslator(ITranslator translator) {
        this.translator = translator;
    }

    @Override
    public void setWizardState(WizardState wizardState) { this.wizardState = wizardState; }

    public void setInputFactory(ZorgTTPXMLInputFactory inputFactory) {
        this.inputFactory = inputFactory;
    }

    public void setWorkingDirService(WorkingDirService workingDirService) {
        this.workingDirService = workingDirService;
    }

    public void setXmlProcessor(GeneralXMLProcessor xmlProcessor) {
        this.xmlProcessor = xmlProcessor;
    }

    public void setEventBufferLimit(int eventBufferLimit) {
        this.eventBufferLimit = eventBufferLimit;
    }

    public void setShuffleControl(ShuffleControl shuffleControl) {
        this.shuffleControl = shuffleControl;
    }

    public void setOutputCharSet(String outputCharSet) {
        this.outputCharSet = outputCharSet;
    }

    public List<Integer> getErrorIgnoreList() {
        return errorIgnoreList;
    }

    public void setErrorIgnoreList(List<Integer> errorIgnoreList) {
        this.errorIgnoreList = errorIgnoreList;
    }

    public void setHandledExceptions(List<DefaultExceptionAsErrorValidator> handledExceptions) {
        this.handledExceptions = handledExceptions;
    }

    /**
     * Maps one configured exception type to a validation error with a fixed code and message;
     * entries live in handledExceptions.
     */
    static public class DefaultExceptionAsErrorValidator {

    	private Class<?> exceptionClass;
    	private int code;
    	private String message;
    	private ValidationDescriptionFactory factory;

		public boolean isHandling(Exception e) {
			// Subtypes match too, so a validator for IOException also handles
			// FileNotFoundException.
			return exceptionClass.isAssignableFrom(e.getClass());
		}

		public ValidationDescription addError(ProcessingResult result, Exception e) {
    		// Guards direct callers; runProcessing only passes exceptions already matched.
    		if ( ! isHandling(e) ) {
    			throw new IllegalArgumentException("Refusing to handle exceptions of this kind: " + e.getClass().getSimpleName() );
    		}
    		ValidationDescription descr = create(e);
			// A null result or description skips recording, but the description is still returned.
			if ( result != null && descr != null ) {
				result.addErrorDesc(descr);
			}
			return descr;
        }

		public ValidationDescription create(Exception e) {
			// The validation description gets the configured code and message, "-" as second
			// value, and the exception's own message as detail; the flag passed is true.
			return factory.create(
				code,
				"-",
				message,
				e.getMessage(),
				null,
				true,
				null);
		}

		public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
			this.factory = factory;
		}

		public void setCode(int code) {
			this.code = code;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public void setExceptionClassName( String exceptionClassName ) {
			if ( exceptionClassName != null ) {
				try {
					// The class is resolved by name when configured; an unknown name is logged and
					// leaves no exception class set.
					setExceptionClass(Class.forName(exceptionClassName));
				} catch (ClassNotFoundException e) {
					LOGGER.error( e.getMessage(), e );
					this.exceptionClass = null;
				}
			} else {
				this.exceptionClass = null;
			}
		}

		public void setExceptionClass(Class<?> exceptionClass) {
			this.exceptionClass = exceptionClass;
		}

		@Override
		public String toString() {
			// Describes the configured mapping, with the simple class name, the code and the
			// message.
			return super.toString() + ": handling " + exceptionClass.getSimpleName() + " as error " + code + ", '" + message +"'";
		}
    }

	private void validateFileName(ProcessingResult result, String filename) {
		// The name is tested as its zip name, so "data.xml" is checked as "data.zip" against the
		// multipart file name pattern.
		if ( ! MultipartTransportCommonConstant.FILENAME_REGEX.matcher( asZip(filename) ).matches() ) {
			incorrectFilename(result, filename);
			LOGGER.error("Illegal filename for multipart and CMT : {}", filename);
		}
		// Both checks run independently, so a name failing both adds two code 1000 errors.
		if ((fileNamePattern != null) && !fileNamePattern.trim().isEmpty() && !Pattern.matches(fileNamePattern, filename)) {
			incorrectFilename(result, filename);
			LOGGER.error("Bestandsnaam incorrect : {}", filename);
		}
	}

    private void incorrectFilename(ProcessingResult result, String filename) {
		// Always code 1000, with the translated description and the offending name as detail.
		ValidationDescription errorDetail = new ValidationDescription(1000, "", translator.getText("report.validation.1000.description"), filename, "", true, null);
        result.addErrorDesc(errorDetail);
    }

	public void setFileNamePattern( String fileNamePattern ) {
		this.fileNamePattern = fileNamePattern;
	}

	public void setSendReport(String sendReport) {
		// valueOf is case-sensitive and throws IllegalArgumentException for an unknown name.
		this.sendReport = ReportSendingCondition.valueOf(sendReport);
	}

	public void setValidationErrorSorter(Comparator<ValidationDescription> sorter) {
		this.validationErrorSorter = sorter;
	}
	
	public void setOfflineStorageDir(String ignored) {
		// Accepted only so that old configurations still load; the value is discarded.
		LOGGER.warn("The property \"offlineStorageDir\" is no longer used in the pvmProcessor, please remove it from the configuration.");
	}

	public void setDestinationCertificateValidator(DestinationCertificateValidator certificateValidator) {
		this.destinationCertificateValidator = certificateValidator;
	}

	/**
	 * Chooses the output writer factory: the base one for XML 1.0 compatible input,
	 * otherwise the character validating one.
	 */
	public void setXmlCompatibleInput(boolean xmlCompatibleInput) {
		// A later setOutputWriterFactory call replaces the factory chosen here, while the flag
		// keeps its value.
		this.xmlCompatibleInput = xmlCompatibleInput;
		if ( xmlCompatibleInput ) {
			this.outputWriterFactory = new BaseOutputWriterFactory();
		} else {
			this.outputWriterFactory = new CharacterValidatingXMLEventWriter.OutputWriterFactory();
		}
	}

	public void setOutputWriterFactory(PVMOutputWriterFactory outputWriterFactory) {
		this.outputWriterFactory = outputWriterFactory;
	}
}
