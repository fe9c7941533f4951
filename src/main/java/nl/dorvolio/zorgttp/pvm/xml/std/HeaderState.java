/*
 * Reading state that passes a Header element through to the machine's output, event by event,
 * while reporting its text and attribute values to the machine. It keeps a stack of open element
 * names so each value is reported along with its path. It counts nested Header elements so that
 * only the outermost start calls newHeader. Each handle call reads a bounded number of events, and
 * next keeps returning this state until the outer Header closes, then moves to whenComplete.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.Iterator;
import java.util.Stack;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;

public class HeaderState extends ReadingState {

	/**
	 * A handle call stops once more than this many events have been read, so with 5 it reads at
	 * most 6 events before returning.
	 */
	public static int MAX_EVENTS_PER_HANDLE = 5;
	
	/**
	 * Depth of open Header elements; zero means the header has not started yet or has fully
	 * closed.
	 */
	private int headerCount;

	private ReadingState whenComplete;

	private final Stack<String> tagStack = new Stack<>();

	public HeaderState(ReadingStateMachine stateMachine) {
		this.name = "Header";
		this.machine = stateMachine;
		this.headerCount = 0;
	}

	@Override
	public ReadingState next() {
		if (headerCount == 0) {
			return whenComplete;
		}
		return this;
	}

	@Override
	public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
		int events = 0;
		while (reader.hasNext()) {
			XMLEvent event = reader.nextEvent();
			events++;
			machine.getOutput().add(event);
			if (isStartOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				if (headerCount == 0) {
					machine.newHeader(result);
				}
				headerCount++;
			}
			// Order matters here: an end tag pops first and a start tag pushes last. As a result,
			// character data is always reported under the path of the element that encloses it.
			if (event.isEndElement() && !tagStack.isEmpty()) {
				tagStack.pop();
			}
			if (event.isCharacters()) {
				handleHeaderTextOrAttribute(tagStack, event.asCharacters().getData(), result);
			}
			if (event.isStartElement()) {
				tagStack.push(event.asStartElement().getName().getLocalPart());
				publishAttributes(event.asStartElement(), result);
			}
			if (isEndOf(event, GeneralXMLProcessor.HEADER_TAG)) {
				headerCount--;
				if (headerCount == 0) {
					break;
				}
			}
			if (events>MAX_EVENTS_PER_HANDLE) {
				break;
			}
		}
	}

	private void publishAttributes(StartElement start, ProcessingResult result) {
		Iterator<Attribute> iter = start.getAttributes();
		while (iter.hasNext()) {
			Attribute attr = iter.next();
			// Each attribute is reported as if it were a child element: its name is pushed
			// briefly, so the handler sees the element path plus the attribute name.
			tagStack.push(attributeNameForTagStack(attr.getName()));
			handleHeaderTextOrAttribute(tagStack, attr.getValue(), result);
			tagStack.pop();
		}
	}

	protected String attributeNameForTagStack(QName attributeName) {
		return attributeName.getLocalPart();
	}

	protected void handleHeaderTextOrAttribute(Stack<String> tagStack, String attributeValue, ProcessingResult result) {
		machine.handleHeaderText(tagStack, attributeValue, result);
	}

	public void setWhenComplete(ReadingState whenComplete) {
		this.whenComplete = whenComplete;
	}

	public Stack<String> getTagStack() {
		return this.tagStack;
	}

}
