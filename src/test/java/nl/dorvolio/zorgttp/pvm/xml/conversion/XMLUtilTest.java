/*
 * Escapes a value holding an ampersand, a less-than sign, a double quote and a newline, then
 * writes it both as an attribute and as element text. A StAX reader then checks that both read
 * back as the original value.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.StringReader;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.junit.jupiter.api.Test;

/**
 * The escaping of CSV values for the XML that a template writes.
 */
class XMLUtilTest {

    @Test
    void attributeValueReadsBackAsTheValue() throws Exception {
        // The newline matters for the attribute: XML normalises a literal newline there into a
        // space, so only an escaped one reads back unchanged.
        String value = "Kind & Jeugd <12\"\nregel 2";
        String escaped = XMLUtil.toXMLCDATAAttributeValue(value);

        XMLStreamReader reader = XMLFactoryCache.getXMLInputFactory()
                .createXMLStreamReader(new StringReader("<a v=\"" + escaped + "\">" + escaped + "</a>"));
        reader.nextTag();
        assertEquals(value, reader.getAttributeValue(null, "v"));
        assertEquals(value, reader.getElementText());
        assertEquals(new QName("a"), reader.getName());
    }
}
