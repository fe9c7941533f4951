/*
 * Writes the incoming XML events to the log as text and then ends the Java process with status 99.
 * Nothing is written to the writer.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.io.IOException;
import java.io.PrintWriter;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogOnlyXMLProcessor extends DefaultGeneralXMLProcessor {

	private static final Logger LOGGER = LoggerFactory.getLogger(LogOnlyXMLProcessor.class);
	private int max = 512000;

	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result, ProgressTracker tracker)
			throws XMLStreamException, IOException {
		StringBuilder builder = new StringBuilder("xml:\n");
		try {
			while (reader.hasNext()) {
				Object xmlEvent = reader.next();
				builder.append(xmlEvent.toString());
				// Logs in chunks: once the text passes max characters it is logged and a new chunk
				// begins, so a chunk can exceed max by one event's text. A max of zero or less
				// logs everything in one message.
				if (max > 0 && builder.length() > max) {
					LOGGER.info(builder.toString());
					builder = new StringBuilder("xml(cont'd):\n");
				}
			}
		} finally {
			LOGGER.info(builder.toString());
		}
		// Reached only when reading ends without an exception; the finally block has already
		// logged the remaining text.
		System.exit(99);
	}

	public void setMax(int max) {
		this.max = max;
	}

}
