/*
 * Reading state for the stretch between records and headers. It copies events to the output until
 * the next event starts a record or a header, or ends detectEndTag, and then picks the state that
 * handles that event.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class InBetweenState extends ReadingState {

	private ReadingState whenComplete;

	QName detectEndTag = GeneralXMLProcessor.PVM_TAG;
	ReadingState next=null;
	
	public InBetweenState(ReadingStateMachine stateMachine) {
		this.name = "InBetween";
		this.machine = stateMachine;
	}

	@Override
	public ReadingState next() {
		return next;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		// If the input runs out before any trigger, next keeps its previous value, which is null
		// on a new instance.
		while (reader.hasNext()) {
			// The event is peeked, not consumed, so the chosen next state reads the triggering
			// event itself.
			XMLEvent event = reader.peek();
			if (isStartOf(event, GeneralXMLProcessor.RECORD_TAG)) {
				next = createRecordState();
				break;
			}
			if (isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				next = createHeaderState();
				break;
			}
			if (isEndOf(event, detectEndTag)) {
				next=whenComplete;
				break;
			}
			event = reader.nextEvent();
			machine.getOutput().add(event);
		}
	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	protected ReadingState createHeaderState() {
		HeaderState header = new HeaderState(machine);
		// The header state comes back to this instance once the header closes, so reading resumes
		// between records.
		header.setWhenComplete(this);
		return header;
	}

	protected ReadingState createRecordState() {
		return new RecordState(machine);
	}
	
}
