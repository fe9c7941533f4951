/*
 * Opens XML input files through a delegate factory, and first validates each file against an XSD
 * schema when a schema path is set. Validation compiles the schema that the converter locates and
 * runs a JAXP Validator whose handler collects errors. Progress is reported through an optional
 * tracker, with messages taken from the translator. Any collected error or fatal error stops the
 * file from opening with a MultipleSAXParseErrorsException, thrown before the delegate is called.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;
import javax.xml.validation.Validator;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.xml.route.RepositoryFileConverter;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.validation.MultipleSAXParseErrorsException;

import org.xml.sax.ErrorHandler;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;

public class XSDValidatingFileZorgTTPXMLInputFactory  implements ZorgTTPXMLInputFactory {

	public static final String MESSAGE_KEY_VALIDATING="pvm.xsd.validating";

	public static final String MESSAGE_KEY_VALIDATION_PASSED="pvm.xsd.validation.passed";

	public static final String MESSAGE_KEY_VALIDATION_FAILED="pvm.xsd.validation.failed";

	private String pathToXSD=null;

	/**
	 * By default the configured path maps straight to a File; setConverter replaces this mapping.
	 */
	private RepositoryFileConverter converter=(path) -> new File(path);

	private Translator translator;

	private ZorgTTPXMLInputFactory delegate=new FileZorgTTPXMLInputFactory();

	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// Without an input file or a schema path, the delegate is used with no validation.
		if(input!=null && pathToXSD!=null) {
			validate(input, pathToXSD, tracker);
		}
		return delegate.createXMLEventReader(input, tracker);
	}

	void validate(File input, String pathToXSD, ProgressTracker tracker) throws SAXException, IOException {
		boolean validationErrorFound=false;
		boolean trackerDeterministic=true;
		ErrorCollector errorCollector=new ErrorCollector();
		try {
			if(tracker!=null) {
				trackerDeterministic=tracker.isDeterministic();
				// The tracker is made non-deterministic while validation runs and is set back to
				// its earlier setting in finally; a translator must be set whenever a tracker is
				// passed.
				tracker.setDeterministic(false);
				tracker.setMessage(translator.getText(MESSAGE_KEY_VALIDATING));
			}
			SchemaFactory factory=XMLFactoryCache.getSchemaFactory();
			Source schemaFile=new StreamSource(converter.getFileForPath(pathToXSD));
			// The schema is compiled again on every call; nothing is cached here.
			Schema schema=factory.newSchema(schemaFile);
			Validator validator=schema.newValidator();
			validator.setErrorHandler(errorCollector);
			validator.validate(new StreamSource(input));
		}
		catch(SAXParseException e) {
			validationErrorFound=true;
			errorCollector.throwIncaseOfErrors();
			throw e;
		}
		finally {
			if(tracker!=null) {
				tracker.setDeterministic(trackerDeterministic);
				// Errors that were only collected fail the validation too; they raise an exception
				// after this block.
				validationErrorFound |= !errorCollector.getExceptionList().isEmpty();
				tracker.setMessage(translator.getText(validationErrorFound ? MESSAGE_KEY_VALIDATION_FAILED : MESSAGE_KEY_VALIDATION_PASSED));
			}
		}
		errorCollector.throwIncaseOfErrors();		
	}

	public void setPathToXSD(String pathToXSD) {
		this.pathToXSD = pathToXSD;
	}

	public void setTranslator(Translator translator) {
		this.translator = translator;
	}

	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}
	
	/**
	 * Warnings are ignored, while errors and fatal errors are only recorded, so validation goes on
	 * as far as the validator allows and all errors are reported together.
	 */
	private static class ErrorCollector implements ErrorHandler {

		private final List<SAXParseException> exceptionList=new ArrayList<SAXParseException>();

		@Override
		public void warning(SAXParseException exception) {
			// do nothing
		}

		@Override
		public void error(SAXParseException exception) {
			exceptionList.add(exception);
		}

		@Override
		public void fatalError(SAXParseException exception) {
			exceptionList.add(exception);
		}

		public List<SAXParseException> getExceptionList() {
			return exceptionList;
		}

		public void throwIncaseOfErrors() throws SAXParseException {
			if(!exceptionList.isEmpty()) {
				throw new MultipleSAXParseErrorsException(getExceptionList());
			}
		}

	}
	
	public void setConverter(RepositoryFileConverter converter) {
		this.converter = converter;
	}

	

}
