package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.std.AbstractXMLEventHandler;

import org.apache.commons.lang3.StringUtils;

/**
 * State of the process that writes vaults.
 */
abstract class VaultWriterState extends AbstractXMLEventHandler {

    /**
     * Extract attribute value and make sure this does not result in an empty string.
     *
     * @return attribute value when valid on the given event.
     * @throws XMLStreamException when not present or blank.
     */
    protected String getMandatoryNoneBlankAttribute(XMLEvent event, String attributeName) throws XMLStreamException {
        // The event must be a start element; asStartElement throws otherwise.
        String elementName = event.asStartElement().getName().getLocalPart();
        Attribute attr = event.asStartElement().getAttributeByName(new QName(attributeName));
        if (attr == null) {
            throw new XMLStreamException("Missing " + attributeName + " attribute on " + elementName + "-element", event.getLocation());
        }
        // The value is trimmed, so the returned key has no surrounding whitespace, e.g. " a "
        // gives "a".
        String value = attr.getValue().trim();
        if (StringUtils.isBlank(value)) {
            throw new XMLStreamException("Empty " + attributeName + " attribute on " + elementName + "-element", event.getLocation());
        }
        return value;
    }

    abstract VaultWriterState nextState();

    /**
     * Writes the given event to the writer.
     *
     * @param writer cannot be null.
     * @param event  cannot be null.
     * @throws XMLStreamException an {@link java.lang.Exception} occurred during the attempt to write this event.
     */
    public void add(XMLEventWriter writer, XMLEvent event) throws XMLStreamException {
        writer.add(event);
    }

}
