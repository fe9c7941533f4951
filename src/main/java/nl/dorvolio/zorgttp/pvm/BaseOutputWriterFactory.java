/*
 * Default PVMOutputWriterFactory: builds a StAX event writer from the cached output factory,
 * encoding with the given charset.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.BufferedOutputStream;
import java.io.OutputStream;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

public class BaseOutputWriterFactory implements PVMOutputWriterFactory
{
	@Override
	public XMLEventWriter createOutputWriter(OutputStream fos, String charset) throws XMLStreamException, FactoryConfigurationError 
	{		
		// The caller's stream is wrapped in a buffer, so bytes may stay buffered until the writer
		// is flushed or closed.
		return XMLFactoryCache.getXMLOutputFactory().createXMLEventWriter(new BufferedOutputStream(fos), charset);
	}
}
