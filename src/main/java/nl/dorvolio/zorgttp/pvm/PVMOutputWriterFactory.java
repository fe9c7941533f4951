package nl.dorvolio.zorgttp.pvm;

import java.io.IOException;
import java.io.OutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

/**
 * Creates the {@link XMLEventWriter} for the processed output.
 */
public interface PVMOutputWriterFactory {
	/**
	 * Creates a writer on the given stream using the given character set.
	 */
	XMLEventWriter createOutputWriter(OutputStream fos, String outputCharSet) throws XMLStreamException, FactoryConfigurationError, IOException, TechErrorException;
}
