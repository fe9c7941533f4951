/*
 * Base of the reading states. handle reads events from the reader and adds output to the machine;
 * next, called after handle, gives the state to continue with, and null ends the chain.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;

public abstract class ReadingState extends AbstractXMLEventHandler {

	ReadingStateMachine machine;
	String name;
	
	public abstract ReadingState next();

	public abstract void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException;

	public boolean isTerminatedCorrectly() {
		return false;
	}

	public XMLEventFactory getXMLEventFactory() {
		return machine.getEventFactory();
	}
	
	public void setMachine(ReadingStateMachine machine) {
		this.machine = machine;
	}
	
}
