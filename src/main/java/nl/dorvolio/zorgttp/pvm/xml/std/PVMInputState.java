/*
 * Reading state for the events outside the PVM element. It copies them to the output but renames
 * the PVM element to DRM, keeping the namespaces of the start tag. At the PVM start it hands over
 * to a new in-between state, which comes back here when the PVM end is reached.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class PVMInputState extends ReadingState {

	ReadingState next = null;
	boolean parsingSucces = false;

	public PVMInputState(ReadingStateMachine stateMachine) {
		this.name = "PVMInput";
		this.machine = stateMachine;
	}

	@Override
	public ReadingState next() {
		return next;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		while (reader.hasNext()) {
			XMLEvent event = reader.peek();
			if (isStartOf(event, GeneralXMLProcessor.PVM_TAG)) {
				event = reader.nextEvent();
				XMLEvent outEvent = getXMLEventFactory().createStartElement(GeneralXMLProcessor.DRM_TAG, null,
						event.asStartElement().getNamespaces());
				machine.getOutput().add(outEvent);
				next = createInBetweenState();
				break;
			}
			event = reader.nextEvent();
			// The PVM end tag left unconsumed by the in-between state is replaced with a DRM end
			// tag, to match the renamed start tag.
			if (isEndOf(event, GeneralXMLProcessor.PVM_TAG)) {
				event = getXMLEventFactory().createEndElement(GeneralXMLProcessor.DRM_TAG, null);
			}
			if (isEndOf(event, GeneralXMLProcessor.ZORGTTP_TAG)) {
				// Set once the end of the ZorgTTP element has passed through.
				parsingSucces = true;
			}
			machine.getOutput().add(event);
		}
	}

	protected ReadingState createInBetweenState() {
		InBetweenState inBetweenState = new InBetweenState(machine);
		inBetweenState.setWhenComplete(this);
		return inBetweenState;
	}

	protected ReadingState createRecordState() {
		return new RecordState(machine);
	}
	
}
