/*
 * Wraps an XMLEventWriter in an Interceptor whose handler scans character data and attribute
 * values before passing each event on unchanged. Attribute values are checked both on start
 * elements and as separate events. A code point outside the XML 1.0 ranges raises an
 * XMLStreamException wrapping RestrictedCharacterInStringException, so the offending event never
 * reaches the inner writer. The nested factory puts this check around the base writer.
 */
package nl.dorvolio.zorgttp.pvm.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.BaseOutputWriterFactory;
import nl.dorvolio.zorgttp.pvm.PVMOutputWriterFactory;
import nl.dorvolio.zorgttp.pvm.TechErrorException;
import nl.dorvolio.zorgttp.pvm.xml.route.Interceptor;

/**
 * Writes events to another writer, refusing text and attribute values with characters that XML
 * 1.0 does not allow.
 */
public class CharacterValidatingXMLEventWriter extends Interceptor {

    public CharacterValidatingXMLEventWriter(XMLEventWriter inner) {
        super(inner, (writer, event) -> {
            if (event.isCharacters()) {
                check(event.asCharacters().getData());
            } else if (event.isStartElement()) {
                for (Iterator<Attribute> it = event.asStartElement().getAttributes(); it.hasNext();) {
                    check(it.next().getValue());
                }
            } else if (event.isAttribute()) {
                check(((Attribute) event).getValue());
            }
            // Returning the event unchanged lets Interceptor write it to the inner writer.
            return event;
        });
    }

    private static void check(String s) throws XMLStreamException {
        // Steps by code point, so a surrogate pair counts once. i stays a char offset, and that
        // offset is what the exception reports.
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            int c = s.codePointAt(i);
            boolean allowed = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
            if (!allowed) {
                throw new XMLStreamException(new RestrictedCharacterInStringException(i, s));
            }
        }
    }

    /**
     * The default writer factory of the processor: a plain writer wrapped in a character check.
     */
    public static class OutputWriterFactory implements PVMOutputWriterFactory {
        @Override
        public XMLEventWriter createOutputWriter(OutputStream fos, String charset)
                throws XMLStreamException, FactoryConfigurationError, IOException, TechErrorException {
            return new CharacterValidatingXMLEventWriter(new BaseOutputWriterFactory().createOutputWriter(fos, charset));
        }
    }
}
