/*
 * Wraps a DefaultGeneralXMLProcessor and inserts a configured XML header fragment into the event
 * stream it writes. process gives the delegate an Interceptor around the writer, and
 * InsertHeaderInterceptor sees every event passed to it. The fragment is written once, at the
 * first Record start outside any Header, at the end of an outermost Header (without the fragment's
 * own Header tags), or at the DRM end if neither came first. The generator, validator and type
 * setters pass straight to the delegate, so setDelegateXmlProcessor must be called before them.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Set;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonymGenerator;

public class HeaderInserter implements GeneralXMLProcessor {

	private static final String LOCAL_NAME_DRM = "DRM";
	private static final String LOCAL_NAME_RECORD = "Record";
	private static final String LOCAL_NAME_HEADER = "Header";

	private String header;
	private DefaultGeneralXMLProcessor delegateXmlProcessor;

	@Override
	public void process(XMLEventReader reader, XMLEventWriter writer, PrintWriter pseudos, ProcessingResult result,
			ProgressTracker tracker) throws XMLStreamException, IOException {
		// A new handler is made on each call, so the header state starts fresh for each document
		// processed.
		delegateXmlProcessor.process(reader, new Interceptor(writer, new InsertHeaderInterceptor()), pseudos, result,
				tracker);
		
	}

	protected InputStream createHeaderXML(String header) {
		// getBytes() encodes the header with the platform default charset.
		return new ByteArrayInputStream(header.getBytes());
	}

	/**
	 * Handler to insert header at specific location in xml document
	 * 
	 */
	private class InsertHeaderInterceptor implements Interceptor.Handler{

		/**
		 * With no header configured the handler starts complete and never writes anything.
		 */
		private boolean complete = header == null;
		private int openHeaders = 0;

		@Override
		public XMLEvent callback(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
			insertHeader(writer, event);
			return event;
		}

		protected void insertHeader(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
			if (complete)
				return;

			// openHeaders counts how deeply Header elements are nested, so a Record inside a
			// Header does not trigger a write.
			if (isStartOf(event, LOCAL_NAME_RECORD) && openHeaders == 0) {
				this.writeHeader(writer, false);
			} else if (isStartOf(event, LOCAL_NAME_HEADER)) {
				openHeaders++;
			} else if (isEndOf(event, LOCAL_NAME_HEADER)) {
				// Only the end of the outermost Header writes, with its Header tags left out, so
				// the fragment's content joins the existing Header.
				if (openHeaders == 1) {
					this.writeHeader(writer, true);
				}
				openHeaders--;
			} else if (isEndOf(event, LOCAL_NAME_DRM) && openHeaders == 0) {
				this.writeHeader(writer, false);
			}
		}
	

		/**
		 * Writes header to writer
		 * 
		 * @param writer
		 * @param omitHeaderTags
		 *            if true, omit any events with name Header
		 * @throws XMLStreamException
		 */
		protected void writeHeader(XMLEventWriter writer, boolean omitHeaderTags) throws XMLStreamException {
			XMLInputFactory inFactory = XMLFactoryCache.getXMLInputFactory();
			XMLEventReader reader = null;

			try {
				reader = inFactory.createXMLEventReader(createHeaderXML(header));
				while (reader.hasNext()) {
					XMLEvent event = reader.nextEvent();
					// Start and end document events are dropped so the fragment can sit inside the
					// document being written.
					if (!(event.isEndDocument() || event.isStartDocument())
							&& !(omitHeaderTags && (isStartOf(event, LOCAL_NAME_HEADER) || isEndOf(event, LOCAL_NAME_HEADER)))) {
						writer.add(event);
					}
				}
				// Set only after the whole fragment has been copied; if parsing throws, the
				// handler stays incomplete.
				complete = true;
			} finally {
				if (reader != null)
					reader.close();

			}
		}

	}
	

	public void setHeader(String header) {
		this.header = header;
	}

	@Override
	public void setPseudonymGenerators(Collection<PseudonymGenerator> generators) {
		delegateXmlProcessor.setPseudonymGenerators(generators);
	}

	@Override
	public void setValidators(Collection<PseudonimizationRecordContextValidator> validators) {
		delegateXmlProcessor.setValidators(validators);
	}

	@Override
	public void setPseudonymTypes(Set<PseudonymType> types) {
		delegateXmlProcessor.setPseudonymTypes(types);
	}

	public void setDelegateXmlProcessor(DefaultGeneralXMLProcessor delegateXmlProcessor) {
		this.delegateXmlProcessor = delegateXmlProcessor;
	}
	
	/**
	 * Compares local names only, so a Header, Record or DRM element in any namespace counts.
	 */
	private static boolean isStartOf(XMLEvent event, String localName) {
		return event.isStartElement() && localName.equals(event.asStartElement().getName().getLocalPart());
	}

	private static boolean isEndOf(XMLEvent event, String localName) {
		return event.isEndElement() && localName.equals(event.asEndElement().getName().getLocalPart());
	}
	
}
