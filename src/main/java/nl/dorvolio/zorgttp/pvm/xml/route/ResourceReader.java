package nl.dorvolio.zorgttp.pvm.xml.route;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.StartElement;
import javax.xml.stream.events.XMLEvent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reader for resource elements in an XML stream.
 */
class ResourceReader {
    private static final Logger LOGGER = LoggerFactory.getLogger(ResourceReader.class);
    /** The resourceHandler called after every found resource is read. */
    private final ResourceHandler handler;

    /**
     * Constructor.
     * @param handler to process the resources.
     */
    ResourceReader(ResourceHandler handler) {
        if (handler == null) {
            throw new NullPointerException("Must have resource handler");
        }
        this.handler = handler;
    }

    void readResources(XMLEventReader reader) throws XMLStreamException {
        StartElement resourceElement = null;
        XMLEvent e = null;
        // Keeps reading while input remains, stopping after the first search once no further
        // resource element is found; e stays null only before the first body has been read.
        while (reader.hasNext() && (e == null || resourceElement != null)) {
            // A fresh buffer per resource, so text of one resource never leaks into the next.
            StringBuilder buffer = new StringBuilder();
            resourceElement = BaseVersionedXMLServerResource.findStart("resource", reader);
            if (resourceElement != null) {
                // Reads text up to the first end element, so only direct text before any nested
                // element ends up in the buffer.
                e = readCharacterBodyInElement(buffer, reader, e);

                String name = getOptionalAttributeValue(resourceElement, "name", null);
                // Attributes absent from the element fall back to these defaults; name has none
                // and may be null.
                String encoding = getOptionalAttributeValue(resourceElement, "encoding", "text/plain");
                String charset = getOptionalAttributeValue(resourceElement, "charset", "UTF8");

                // Elements with no character data are skipped, so the handler only ever sees
                // non-empty text.
                if (!buffer.isEmpty()) {
                    handler.handleResourceBuffer(buffer, name, encoding, charset);
                } else {
                    LOGGER.warn("Empty body for resource {}, nothing added", name);
                }
            }
        }
    }

    private String getOptionalAttributeValue(StartElement element, String localAttributeName, String defaultValue) {
        Attribute attribute = element.getAttributeByName(new QName(localAttributeName));
        if (attribute == null) {
            return defaultValue;
        }
        return attribute.getValue();
    }

    /**
     * READ and append the body text of the element
     * @param buffer to write the text to.
     * @param reader to read from.
     * @param lastEvent used to initialize the lastEvent variable.
     * @return the last event.
     * @throws XMLStreamException
     */
    static XMLEvent readCharacterBodyInElement(StringBuilder buffer, XMLEventReader reader, XMLEvent lastEvent) throws XMLStreamException {
        // If the reader is already exhausted, the passed-in event is returned unchanged.
        XMLEvent e = lastEvent;
        while (reader.hasNext()) {
            e = reader.nextEvent();
            if (e.isCharacters()) {
                buffer.append(e.asCharacters().getData());
            }
            // Stops at the first end element of any kind, including that of a nested child.
            if (e.isEndDocument() || e.isEndElement()) {
                break;
            }
        }
        return e;
    }

    /**
     * Handler to process Resources found in the xml, only called when there are characters.
     */
    interface ResourceHandler {
        void handleResourceBuffer(StringBuilder buffer, String name, String encoding, String charset);
    }
}
