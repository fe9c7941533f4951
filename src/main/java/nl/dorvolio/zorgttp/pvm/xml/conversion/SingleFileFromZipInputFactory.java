/*
 * Opens an XML event reader on one file taken from a zip archive. Each call checks that the
 * delegate, strategy and working directory service are set, then records the zip and unpacks it
 * into the service's unpack directory. It runs the validators on the unpacked files, lets the
 * strategy pick the target file in that directory and hands that file to the delegate factory. A
 * validator message or validator error stops the call with a ContentViolationException, and a
 * target file that does not exist raises ZipfileMissingTargetFileException.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.LinkedList;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.service.preprocessor.UnpackedFileValidator;
import nl.dorvolio.zorgttp.pvm.service.workingdir.WorkingDirService;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SingleFileFromZipInputFactory implements ZorgTTPXMLInputFactory {
	private static final Logger LOGGER = LoggerFactory.getLogger(SingleFileFromZipInputFactory.class);

	private ZorgTTPXMLInputFactory delegate;
	private File zipFile;
	private WorkingDirService workingDirService;
	private Collection<UnpackedFileValidator> validators = new LinkedList<UnpackedFileValidator>();
	private TargetFileSelectionStrategy targetFileSelectionStrategy;

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		checkRequiredPropertiesSet();

		// zipFile is set before unpacking because afterUnzipping passes it to the validators;
		// getZipFile returns the input of the latest call.
		this.zipFile = input;
		unzip(input);
		File targetFile = findTargetFile();
		if (!targetFile.exists()) {
			throw new ZipfileMissingTargetFileException("The zipfile did not contain the expected target file \""
					+ targetFile.getAbsolutePath() + "\"");
		}
		return delegate.createXMLEventReader(targetFile, tracker);
	}

	private File findTargetFile() throws MultipleMatchesException {
		return targetFileSelectionStrategy.findTargetFile(workingDirService.getUnpackDir());
	}

	private void unzip(File zip) throws IOException {
		workingDirService.unpackZipFile(zip);
		afterUnzipping(workingDirService.getUnpackDir());
	}

	/**
	 * Overridable hook run after each unpack; an override that does not call this version skips
	 * validation.
	 */
	protected void afterUnzipping(File unpackDir) {
		String message;
		try {
			message = verify(this.zipFile, unpackDir);
		} catch (IOException | TechErrorException e) {
			message = "An error occurred in validator: " + e.getMessage();
			LOGGER.error(message, e);
		}
		if (message != null) {
			throw new ContentViolationException(message);
		}
	}

	private String verify(File zip, File unpackDir) throws IOException, TechErrorException {
		// Validators run in insertion order and the first non-null result wins, so later
		// validators are not run. With no validators there is no violation.
		for (UnpackedFileValidator validator : validators) {
			String validationResult = runValidator(zip, unpackDir, validator);
			if (validationResult != null) {
				return validationResult;
			}
		}

		return null;
	}

	private String runValidator(File file, File unpackDir, UnpackedFileValidator validator) throws IOException,
			TechErrorException {
		return validator.validate(file, unpackDir);
	}

	private void checkRequiredPropertiesSet() {
		if (this.delegate == null) {
			throw new IllegalStateException("Required delegate property not set");
		}
		if (this.targetFileSelectionStrategy == null) {
			throw new IllegalStateException("Required targetFileSelectionStrategy property not set");
		}
		if (this.workingDirService == null) {
			throw new IllegalStateException("Required workingDirService property not set");
		}
	}

	public File getZipFile() {
		return zipFile;
	}

	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}

	public void setWorkingDirService(WorkingDirService workingDirService) {
		this.workingDirService = workingDirService;
	}

	/**
	 * The given collection is copied into this instance's list; null leaves the list empty.
	 */
	public void setValidators(Collection<? extends UnpackedFileValidator> validators) {
		this.validators.clear();
		if (validators != null) {
			this.validators.addAll(validators);
		}
	}

	public void setTargetFileSelectionStrategy(TargetFileSelectionStrategy targetFileSelectionStrategy) {
		this.targetFileSelectionStrategy = targetFileSelectionStrategy;
	}

	public void setTargetFileName(String targetFileName) {
		// setTargetFileName, setPattern and setFirstMatchingPattern each replace the strategy, so
		// the last one configured decides.
		FixedTargetFileStrategy strategy = new FixedTargetFileStrategy();
		strategy.setTargetFileName(targetFileName);
		setTargetFileSelectionStrategy(strategy);
	}

	public void setPattern(String pattern) {
		SingleMatchingTargetFileSelectionStrategy strategy = new SingleMatchingTargetFileSelectionStrategy();
		strategy.setPattern(pattern);
		setTargetFileSelectionStrategy(strategy);
	}

	public void setFirstMatchingPattern(String pattern) {
		FirstMatchingTargetFileSelectionStrategy strategy = new FirstMatchingTargetFileSelectionStrategy();
		strategy.setPattern(pattern);
		setTargetFileSelectionStrategy(strategy);
	}

	/**
	 * Unchecked, which lets afterUnzipping throw it without declaring it.
	 */
	public static class ContentViolationException extends RuntimeException {
		private static final long serialVersionUID = 1L;

		public ContentViolationException(String message) {
			super(message);
		}

		public ContentViolationException(Throwable cause) {
			super(cause);
		}
	}
}
