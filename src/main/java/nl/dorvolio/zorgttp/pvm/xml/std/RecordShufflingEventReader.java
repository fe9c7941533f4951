/*
 * Wraps an XML event reader and reorders the record elements in its stream, while every other
 * event passes through. Reading is lazy: when the buffer runs empty, readAhead drives a chain of
 * reading states over the parent reader until they produce events. Between records, an in-between
 * state copies events. At a record start, a shuffle state reads a run of consecutive records, lets
 * the ShuffleControl reorder them, and appends them to the buffer. The overridden read methods all
 * take events from this buffer rather than from the parent.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Stack;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;
import javax.xml.stream.util.EventReaderDelegate;

import nl.dorvolio.zorgttp.pvm.ProcessingResult;
import nl.dorvolio.zorgttp.pvm.xml.GeneralXMLProcessor;
import nl.dorvolio.zorgttp.pvm.xml.std.shufflecontrol.ShuffleControl;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;

/**
 * Shuffle records, making the input sequence arbitrary.
 */
public class RecordShufflingEventReader extends EventReaderDelegate {

	protected List<XMLEvent> buffer = new LinkedList<>();

	/**
	 * The state to run on the next readAhead. Once it is null, nothing more is read into the
	 * buffer.
	 */
	ReadingState state;


	/**
	 * 
	 * @param reader the reader to read the events from
	 * @param eventBufferLimit the number of events after which no further records are read into the block being shuffled.
	 * @param shuffleControl control the shuffle. 
	 */
	public RecordShufflingEventReader(XMLEventReader reader, int eventBufferLimit, ShuffleControl shuffleControl) {
		super(reader);
		this.state = createInitialState(eventBufferLimit, shuffleControl);
	}

	/**
	 * Events before the first record pass through unchanged. When the PVM end tag is met, control
	 * moves to a PVMInputState, which renames PVM tags to DRM ones.
	 */
	private InBetweenShufflesState createInitialState(int eventBufferLimit, ShuffleControl shuffleControl) {
		ReadingStateMachine machine = createReadingStateMachine();
		InBetweenShufflesState inBetweenState = new InBetweenShufflesState(machine, eventBufferLimit, shuffleControl);
		inBetweenState.setWhenComplete(new PVMInputState(machine));
		return inBetweenState;
	}

	private ReadingStateMachine createReadingStateMachine() {
		// A machine whose only effect is collecting events into the buffer: the record and header
		// callbacks do nothing and no record context is created.
		ReadingStateMachine machine = new ReadingStateMachine() {
			
			final XMLEventFactory ef = XMLFactoryCache.getXMLEventFactory();
			
			@Override
			public List<XMLEvent> getOutput() {
				return buffer;
			}
			
			@Override
			public void handleSingleRecord(PseudonimizationRecordContext pc, ProcessingResult result) {
			}
			
			@Override
			public void handleHeaderText(Stack<String> tagStack, String text, ProcessingResult result) {
			}
			
			@Override
			public XMLEventFactory getEventFactory() {
				return ef;
			}
		
			@Override
			public PseudonimizationRecordContext createRecordContext() {
				return null;
			}
		};
		return machine;
	}

	protected void readAhead() throws XMLStreamException {
		do {
			// The loop runs through states that emit nothing, such as one that only detects a
			// record start, until events appear or the chain ends.
			state.handle(getParent(), null);
			state = state.next();
		} while (buffer.size() == 0 && state != null);
	}

	private static class InBetweenShufflesState extends InBetweenState {

		private final int maxSize;
		private final ShuffleControl shuffleControl;
		
		public InBetweenShufflesState(ReadingStateMachine stateMachine, int eventBufferLimit, ShuffleControl shuffleControl) {
			super(stateMachine);
			this.name = "InBetweenShufflesState";
			this.maxSize = eventBufferLimit;
			this.shuffleControl = shuffleControl;
		}

		@Override
		protected ReadingState createRecordState() {
			// This override sends records through shuffling instead of through the plain record
			// state.
			return new ShuffleState(machine, maxSize, shuffleControl);
		}

	}

	private static class ShuffleState extends ReadingState {

		public int maxSize;
		private final ShuffleControl shuffleControl;

		public ShuffleState(ReadingStateMachine stateMachine, int eventBufferLimit, ShuffleControl shuffleControl) {
			this.machine = stateMachine;
			this.name = "ShuffleState";
			this.maxSize = eventBufferLimit;
			this.shuffleControl = shuffleControl;
		}

		@Override
		public ReadingState next() {
			// Each shuffled run is followed by a fresh in-between state, so the next run or header
			// is detected anew.
			InBetweenShufflesState inBetweenShufflesState = new InBetweenShufflesState(machine, maxSize, shuffleControl);
			inBetweenShufflesState.setWhenComplete(new PVMInputState(machine));
			return inBetweenShufflesState;
		}

		@Override
		public void handle(XMLEventReader reader, ProcessingResult result) throws XMLStreamException {
			for (List<XMLEvent> blockEvents : reorderBlocks(readBlocks(reader))) {
				machine.getOutput().addAll(blockEvents);
			}		
		}

	
		protected List<List<XMLEvent>> reorderBlocks(List<List<XMLEvent>> blocks) {
			return shuffleControl.reorderBlocks(blocks);
		}


		/**
		 * The limit is checked before each record, so a run can exceed it. For example, with
		 * maxSize 100 and records of 40 events, three records (120 events) are read, because 80 is
		 * still below 100.
		 */
		protected List<List<XMLEvent>> readBlocks(XMLEventReader reader) throws XMLStreamException {
			List<List<XMLEvent>> fromDelegate = new ArrayList<List<XMLEvent>>();
			List<XMLEvent> block;
			int eventCount = 0;
			while (reader.hasNext() && isStartOf(reader.peek(), GeneralXMLProcessor.RECORD_TAG.getLocalPart()) && eventCount<maxSize) {
				block = readBlock(reader);
				fromDelegate.add(block);
				eventCount += block.size();
			}
			return fromDelegate;
		}

		/**
		 * A block runs from its record start tag up to, but not including, the next record start
		 * or the end of a PVM or DRM element, so whitespace between records belongs to the
		 * preceding block.
		 */
		protected List<XMLEvent> readBlock(XMLEventReader reader) throws XMLStreamException {
			List<XMLEvent> fromDelegate = new ArrayList<XMLEvent>();
			fromDelegate.add(reader.nextEvent());
			while (reader.hasNext()) {
				if (isStartOf(reader.peek(), GeneralXMLProcessor.RECORD_TAG.getLocalPart())) { // start of the next record
					break;
				}
				if (isEndOf(reader.peek(), GeneralXMLProcessor.PVM_TAG.getLocalPart())) {
					break;
				}			
				if (isEndOf(reader.peek(), GeneralXMLProcessor.DRM_TAG.getLocalPart())) {
					break;
				}			
				fromDelegate.add(reader.nextEvent());
			}
			return fromDelegate;
		}
	}

	// Here starts the EventReaderDelegate 'override' part.

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		if (buffer.size() == 0) {
			readAhead();
		}
		XMLEvent event = buffer.get(0);
		buffer.remove(0);
		return event;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		StringBuilder buf = new StringBuilder();
		// Joins consecutive character events and stops, without consuming it, at the first event
		// that is not character data.
		while (peek().isCharacters()) {
			Characters chars = nextEvent().asCharacters();
			buf.append(chars.getData());
		}
		return buf.toString();
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent event;
		do {
			event = nextEvent();
		} while (hasNext() && !event.isStartElement() && !event.isEndElement());
		return event;
	}

	@Override
	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			// Iterator.next cannot throw the checked XMLStreamException, so it is wrapped in an
			// unchecked exception.
			throw new RuntimeException(e);
		}
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		// When nothing is buffered, peek reads ahead so that it returns the event nextEvent will
		// return. hasNext looks at the parent directly and does not trigger a read-ahead.
		if (buffer.size() == 0 && state != null && getParent().hasNext()) {
			readAhead();
		}
		if (buffer.size() == 0) {
			return getParent().peek();
		}
		return buffer.get(0);
	}

	@Override
	public boolean hasNext() {
		// An empty buffer does not mean the end: events may still be waiting in the parent, and
		// they are read ahead on the next nextEvent.
		if (buffer.size() == 0) {
			return getParent().hasNext();
		}
		return true;
	}

}
