/*
 * Serves XML events from an in-memory buffer that subclasses fill on demand through fillBuffer.
 * hasNext refills only when the buffer is empty, while peek and nextEvent read its head without
 * refilling, so callers check hasNext first. fileAsAttributes gives subclasses attributes
 * describing a source file.
 */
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

public abstract class AbstractFiletoXMLEventReader implements XMLEventReader {
	private static final Logger LOGGER = LoggerFactory.getLogger(AbstractFiletoXMLEventReader.class);

	/**
	 * Subclasses must set this before any read, since hasNext touches it directly.
	 */
	protected List<XMLEvent> buffer;

	protected abstract void fillBuffer() throws XMLStreamException;

	protected List<Attribute> fileAsAttributes(File file) {
		XMLEventFactory ef = XMLFactoryCache.getXMLEventFactory();
		List<Attribute> atts = new ArrayList<>();
		atts.add(ef.createAttribute("filename", file.getName()));
		atts.add(ef.createAttribute("path", file.getPath()));
		// A bare name such as "a.csv" has no parent, giving only two attributes.
		if (file.getParent() != null) {
			atts.add(ef.createAttribute("parent", file.getParent()));
		}
		return atts;
	}

	@Override
	public String getElementText() throws XMLStreamException {
		// Collects the character data up to and including the matching end element.
		StringBuilder sb = new StringBuilder();
		while (hasNext()) {
			XMLEvent e = nextEvent();
			// The matching end tag is consumed and the collected text returned; a nested start tag
			// is an error.
			if (e.isEndElement()) {
				return sb.toString();
			}
			if (e.isCharacters()) {
				sb.append(e.asCharacters().getData());
			} else if (e.isStartElement()) {
				throw new XMLStreamException("Elementtext-only content expected", e.getLocation());
			}
		}

		throw new XMLStreamException("Unexpected end of input while reading element text");
	}

	@Override
	public boolean hasNext() {
		if (!buffer.isEmpty()) {
			return true;
		}

		try {
			// A failing refill is rethrown unchecked, as hasNext cannot throw checked exceptions.
			fillBuffer();
		} catch (XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
			throw new IllegalStateException(e);
		}
		// False only when a refill added no events.
		return !buffer.isEmpty();
	}

	@Override
	public XMLEvent nextEvent() throws XMLStreamException {
		XMLEvent e = peek();
		buffer.removeFirst();
		return e;
	}

	@Override
	public XMLEvent nextTag() throws XMLStreamException {
		XMLEvent event = nextEvent();

		// Skips non-tag events and returns null if input runs out before a tag.
		while (!event.isEndElement() && !event.isStartElement() && hasNext()) {
			event = nextEvent();
		}

		return (!event.isEndElement() && !event.isStartElement()) ? null : event;
	}

	@Override
	public XMLEvent peek() throws XMLStreamException {
		return buffer.getFirst();
	}

	@Override
	public Object next() {
		try {
			return nextEvent();
		} catch (XMLStreamException e) {
			LOGGER.error(e.getMessage(), e);
			return null;
		}
	}

	@Override
	public void remove() {
		next();
	}
}
