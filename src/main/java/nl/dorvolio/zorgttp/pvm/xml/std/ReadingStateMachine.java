/*
 * Context shared by the reading states. It holds the output list they append events to and the
 * event factory they build events with. It also receives records, header text with its element
 * path, and the start of each new header, which is ignored by default.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

public interface ReadingStateMachine extends PseudonimizationRecordContextFactory {

	public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result);

	public void handleHeaderText(Stack<String> tagStack, String text, ProcessingResult result);

	public default void newHeader(ProcessingResult result) {
	}

	public List<XMLEvent> getOutput();

	public XMLEventFactory getEventFactory();

}
