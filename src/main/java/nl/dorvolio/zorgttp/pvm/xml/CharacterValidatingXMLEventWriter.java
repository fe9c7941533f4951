package nl.dorvolio.zorgttp.pvm.xml;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Iterator;

import javax.xml.namespace.NamespaceContext;
import javax.xml.stream.FactoryConfigurationError;
import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLEventWriter;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.BaseOutputWriterFactory;
import nl.dorvolio.zorgttp.pvm.PVMOutputWriterFactory;
import nl.dorvolio.zorgttp.pvm.TechErrorException;

/**
 * Writes events to another writer, refusing text and attribute values with characters that XML
 * 1.0 does not allow.
 */
public class CharacterValidatingXMLEventWriter implements XMLEventWriter {
    private final XMLEventWriter inner;

    public CharacterValidatingXMLEventWriter(XMLEventWriter inner) {
        this.inner = inner;
    }

    @Override
    public void add(XMLEvent event) throws XMLStreamException {
        if (event.isCharacters()) {
            check(event.asCharacters().getData());
        } else if (event.isStartElement()) {
            for (Iterator<Attribute> it = event.asStartElement().getAttributes(); it.hasNext();) {
                check(it.next().getValue());
            }
        } else if (event.isAttribute()) {
            check(((Attribute) event).getValue());
        }
        inner.add(event);
    }

    private static void check(String s) throws XMLStreamException {
        for (int i = 0; i < s.length(); i = s.offsetByCodePoints(i, 1)) {
            int c = s.codePointAt(i);
            boolean allowed = c == 0x9 || c == 0xA || c == 0xD || (c >= 0x20 && c <= 0xD7FF)
                    || (c >= 0xE000 && c <= 0xFFFD) || (c >= 0x10000 && c <= 0x10FFFF);
            if (!allowed) {
                throw new XMLStreamException(new RestrictedCharacterInStringException(i, s));
            }
        }
    }

    @Override
    public void add(XMLEventReader reader) throws XMLStreamException {
        while (reader.hasNext()) {
            add(reader.nextEvent());
        }
    }

    @Override
    public void flush() throws XMLStreamException {
        inner.flush();
    }

    @Override
    public void close() throws XMLStreamException {
        inner.close();
    }

    @Override
    public String getPrefix(String uri) throws XMLStreamException {
        return inner.getPrefix(uri);
    }

    @Override
    public void setPrefix(String prefix, String uri) throws XMLStreamException {
        inner.setPrefix(prefix, uri);
    }

    @Override
    public void setDefaultNamespace(String uri) throws XMLStreamException {
        inner.setDefaultNamespace(uri);
    }

    @Override
    public void setNamespaceContext(NamespaceContext context) throws XMLStreamException {
        inner.setNamespaceContext(context);
    }

    @Override
    public NamespaceContext getNamespaceContext() {
        return inner.getNamespaceContext();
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
