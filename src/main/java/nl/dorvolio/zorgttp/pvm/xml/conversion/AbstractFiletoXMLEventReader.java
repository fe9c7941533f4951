package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * XMLEventReader over a list of events that subclasses refill on demand through fillBuffer.
 */
public abstract class AbstractFiletoXMLEventReader implements XMLEventReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFiletoXMLEventReader.class);

	protected List<XMLEvent> buffer;

	protected abstract void fillBuffer() throws XMLStreamException;

	/**
	 * Describes the file as filename, path and, when it has one, parent attributes.
	 */
	protected List<Attribute> fileAsAttributes(File file) {
		XMLEventFactory ef = XMLFactoryCache.getXMLEventFactory();
		List<Attribute> atts = new ArrayList<>();
		atts.add(ef.createAttribute("filename", file.getName()));
		atts.add(ef.createAttribute("path", file.getPath()));
		if (file.getParent() != null) {
			atts.add(ef.createAttribute("parent", file.getParent()));
		}
		return atts;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		XMLEvent e = nextEvent();
		if (e != null && e.isCharacters()) {
			// Returns the event's toString, and only for a single characters event; otherwise the
			// event is still consumed and null is returned.
			return e.toString();
		}

		return null;
	}

	@Override
	public boolean hasNext() {
		if (!buffer.isEmpty()) {
			return true;
		}

		try {
			// A failing refill is only logged at debug level and then reads as end of input.
			fillBuffer();
		} catch (XMLStreamException e) {
			LOGGER.debug(String.valueOf(e));
		}
		return !buffer.isEmpty();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		XMLEvent e = peek();
		// peek throws on an empty buffer, so callers check hasNext first.
		buffer.removeFirst();
		return e;
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent event = nextEvent();

		while (!event.isEndElement() && !event.isStartElement() && hasNext()) {
			event = nextEvent();
		}

		// Returns null when input runs out before any start or end element.
		return (!event.isEndElement() && !event.isStartElement()) ? null : event;
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		return buffer.getFirst();
	}

	@Override
	public Object next() {
		// Read errors are logged and turned into null, as Iterator.next cannot throw checked
		// exceptions.
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void remove() {
		// Removing means skipping the next event.
		next();
	}
}
