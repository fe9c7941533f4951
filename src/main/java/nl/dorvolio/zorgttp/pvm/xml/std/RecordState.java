/*
 * Reads one Record element from a StAX event stream and rewrites it to the machine's output. The
 * children before Data are collected as labelled values into a record context that the machine
 * creates. Data and everything after it, up to and including </Record>, are copied event by event
 * behind a newly built Record start tag. Once Data is copied the context goes to
 * machine.handleSingleRecord, and next() passes control to an in-between state that continues with
 * PVMInputState.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.Namespace;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public class RecordState extends ReadingState {

	/**
	 * Looked up by local name only, so the namespace of a pseudonym-input child does not affect
	 * which label it gets.
	 */
	private static final Map<String, String> TAGS_TO_LABELS=createInitialedTagMapping();
	
	public RecordState(ReadingStateMachine m) {
		name="RecordState";
		machine=m;
	}
	
	private static Map<String, String> createInitialedTagMapping(){
		Map<String, String> labelForBuiltins=new HashMap<String, String>();
		labelForBuiltins.put(GeneralXMLProcessor.BSN_TAG.getLocalPart(), "built-in:BSN");
		labelForBuiltins.put("Birthdate","built-in:dateOfBirth");
		labelForBuiltins.put("Name","built-in:name");
		labelForBuiltins.put("Initials","built-in:initials");
		labelForBuiltins.put("Firstname","built-in:firstName");
		labelForBuiltins.put("Gender","built-in:gender");
		labelForBuiltins.put("Address","built-in:street");
		labelForBuiltins.put("City","built-in:city");
		labelForBuiltins.put("Postalcode","built-in:postalCode");						
		return labelForBuiltins;
	}
	
	@Override
	public ReadingState next() {
		InBetweenState ret=new InBetweenState(machine);
		ret.setWhenComplete(new PVMInputState(machine));
		return ret;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {		
		// nextTag skips whitespace and comments; the event it returns must be the Record start tag
		// for the asStartElement calls below to work.
		XMLEvent startRecordTag=reader.nextTag();
		PseudonimizationRecordContext pc=machine.createRecordContext();
		Attribute attSourceRef=startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.SOURCE_REF_ATTRIBUTE);
		if(attSourceRef!=null) {
			pc.setSourceRef(attSourceRef.getValue());
		}
		Attribute attType=startRecordTag.asStartElement().getAttributeByName(GeneralXMLProcessor.TYPE_ATTRIBUTE);
		if(attType!=null) {
			pc.setType(attType.getValue());
		}
		Iterator<? extends Namespace> namespaces=startRecordTag.asStartElement().getNamespaces();
		// The order follows the stream: pseudonym-input children come before Data, and the record
		// is handled only after Data has been copied, which leaves </Data> and any trailing
		// content for processTrailingSection.
		processPseudonymInput(reader,pc);
		processDataElement(reader,pc.getPseudonymLineID(),namespaces);
		machine.handleSingleRecord(pc, result);
		processTrailingSection(reader);
	}		

	//we must not discard the </Record> end tag
	private void processTrailingSection(XMLEventReader reader) throws XMLStreamException {
		// Starts at the unread </Data> left by processDataElement and copies every event up to
		// </Record>; peeking lets the loop stop before that end tag, which is then copied on its
		// own.
		XMLEvent event=reader.peek();
		while(!isEndOf(event, GeneralXMLProcessor.RECORD_TAG)) {
			event=reader.nextEvent();
			machine.getOutput().add(event);
			event=reader.peek();
		}
		event=reader.nextEvent();
		machine.getOutput().add(event);
	}
	
	/**
	 *
	 * Give the name of a tag, return the built in pseudonym label,
	 * if any. Else return null. 
	 * @param tagName The Tag to find a BuiltIn label for 
	 * @return {@code null} if no label found, else the label
	 */
	protected String getLabelForBuiltIn(String tagName) {
		return TAGS_TO_LABELS.get(tagName);
	}
	
	/**
	 * Consumes the stream from after the Record start tag up to, but not including, the Data start
	 * tag. A labelled element's text becomes the context value; getElementText needs text-only
	 * content and leaves the reader after that element's end tag. Unlabelled elements are skipped
	 * event by event.
	 */
	private void processPseudonymInput(XMLEventReader reader, PseudonimizationRecordContext pc) throws XMLStreamException {
		XMLEvent event=reader.peek();
		while(!event.isStartElement()) {
			reader.nextEvent();
			event=reader.peek();
		}
		while(!isStartOf(event, GeneralXMLProcessor.DATA_TAG)) {
			event=reader.nextEvent();
			String tagName=event.asStartElement().getName().getLocalPart();
			String label=getLabelForBuiltIn(tagName);
			// Built-in names win, so the label attribute is read only for the source-value element
			// when its local name is not in the table.
			if(label==null && tagName.equals(GeneralXMLProcessor.SOURCE_VALUE_TAG.getLocalPart())) {
				label=event.asStartElement().getAttributeByName(GeneralXMLProcessor.LABEL_ATTRIBUTE).getValue();				
			}
			if(label!=null) {
				pc.setValue(label, reader.getElementText());							
				addAttributes(pc,label,event.asStartElement().getAttributes());
			}
			event=reader.peek();
			while(!event.isStartElement()) {
				reader.nextEvent();
				event=reader.peek();
			}		
		}
	}
	
	private void addAttributes(PseudonimizationRecordContext pc, String label, Iterator<Attribute> attributes) {
		while(attributes.hasNext()) {
			Attribute att=attributes.next();
			if(att.getName().equals(GeneralXMLProcessor.LABEL_ATTRIBUTE))continue;
			// Example: an attribute unit="kg" on an element labelled x is stored as x/@unit with
			// value kg; ScanningAtLeastThresholdQuery reads quantities back in this same form.
			pc.setValue(label+"/@"+att.getName().getLocalPart(),att.getValue());			
			// Taken from the attribute: reading it back from a TRES context would decrypt the record now.
			if ("built-in:dateOfBirth".equals(label) && "pattern".equals(att.getName().getLocalPart())) {
				pc.setBirthDatePattern(att.getValue());
			}
		}
	}
	
	private void processDataElement(XMLEventReader reader,String lineID,Iterator<? extends Namespace> namespaces) throws XMLStreamException {
		List<Attribute> atts=new ArrayList<Attribute>();
		if(lineID!=null) {
			atts.add(getXMLEventFactory().createAttribute("lineID", lineID));
		}
		// The output Record is rebuilt, not copied: it carries a lineID attribute only when the
		// context has one, plus the original namespace declarations; sourceRef and type stay on
		// the context.
		machine.getOutput().add(getXMLEventFactory().createStartElement(new QName("Record"), atts.iterator(), namespaces));
		XMLEvent event=reader.nextEvent(); //this should be the <Data> tag...
		machine.getOutput().add(event);
		event=reader.peek();
		while(!event.isStartElement() && !event.isEndElement()) { //copy cr lf
			event=reader.nextEvent();
			machine.getOutput().add(event);
			event=reader.peek();
		}
		// For each child of Data, copies its start tag and the event after it, then everything up
		// to the next start tag or up to </Data>, which is peeked but left unread.
		while(!isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
			event=reader.nextEvent();
			String tagName=event.asStartElement().getName().getLocalPart();
			if(tagName!=null) {				
				{
					machine.getOutput().add(event);
					event=reader.nextEvent();
					machine.getOutput().add(event);
				}
			}
			event=reader.peek();
			while(!event.isStartElement() && !isEndOf(event, GeneralXMLProcessor.DATA_TAG)) {
				event=reader.nextEvent();
				machine.getOutput().add(event);
				event=reader.peek();
			}			
		}
	}

}
