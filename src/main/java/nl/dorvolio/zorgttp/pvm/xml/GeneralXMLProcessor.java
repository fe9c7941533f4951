/*
 * Declares an XML processor that reads events from one reader and writes output through an event
 * writer and a print writer, recording into a processing result and a progress tracker. Pseudonym
 * generators, validators and pseudonym types are supplied through setters.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Collection;
import java.util.Set;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.core.ProgressTracker;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;

public interface GeneralXMLProcessor {
	
	final String PROGRESS_READER_PROPERTY_NAME = "nl.dorvolio.zorgttp.pvm.xml.reader.progress";
	/**
	 * These names carry no namespace, so they compare equal only to unqualified element and
	 * attribute names.
	 */
	final QName ZORGTTP_TAG = new QName("ZorgTTP");
	final QName HEADER_TAG = new QName("Header");
	final QName DATA_TAG = new QName("Data");
	final QName RECORD_TAG = new QName("Record");
	final QName SOURCE_VALUE_TAG = new QName("sourceValue");
	final QName BSN_TAG = new QName("BSN");
	final QName PVM_TAG = new QName("PVM");
	final QName DRM_TAG = new QName("DRM");
	final QName LABEL_ATTRIBUTE = new QName("label");
	final QName SOURCE_REF_ATTRIBUTE = new QName("sourceRef");
	final QName TYPE_ATTRIBUTE = new QName("type");

	void process(XMLEventReader inputProcessor, XMLEventWriter outputProcessor, PrintWriter writer,
			ProcessingResult result, ProgressTracker tracker) throws XMLStreamException, IOException;

	void setPseudonymGenerators(Collection<PseudonymGenerator> pseudonymGenerators);

	void setValidators(Collection<PseudonimizationRecordContextValidator> validators);

	void setPseudonymTypes(Set<PseudonymType> pseudonymTypes);
}
