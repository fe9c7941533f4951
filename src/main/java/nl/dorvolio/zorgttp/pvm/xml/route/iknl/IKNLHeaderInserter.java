package nl.dorvolio.zorgttp.pvm.xml.route.iknl;

import java.io.File;
import java.io.InputStream;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.ZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.route.HeaderInserter;

public class IKNLHeaderInserter extends HeaderInserter implements ZorgTTPXMLInputFactory {

	public static final String INPUT_FILE_NAME_PLACEHOLDER = "#INPUT_FILE_NAME#";
	
	private ZorgTTPXMLInputFactory delegate;
	private String inputFilename = "";
	
	/**
	 * Replace any occurrence of the {@link #INPUT_FILE_NAME_PLACEHOLDER}
	 * placeholder in the header XML template with the input file name
	 * 
	 * @param header The header XML template
	 * @return An inputstream to the header XML
	 */
	@Override
	protected InputStream createHeaderXML(String header) {
		// The name used is the one from the last createXMLEventReader call, or empty if none was
		// made yet.
		return super.createHeaderXML(header.replace(INPUT_FILE_NAME_PLACEHOLDER, getInputFilename()));
	}


	@Override
	public XMLEventReader createXMLEventReader(File input, ProgressTracker tracker) throws Exception {
		// The name must be captured before the header is built, so it is taken here, ahead of
		// delegating.
		grabFilename(input);
		return delegate.createXMLEventReader(input, tracker);
	}

	private void grabFilename(File input) {
		inputFilename = input.getName();
	}

	public String getInputFilename() {
		return inputFilename;
	}


	public void setDelegate(ZorgTTPXMLInputFactory delegate) {
		this.delegate = delegate;
	}
	
}
