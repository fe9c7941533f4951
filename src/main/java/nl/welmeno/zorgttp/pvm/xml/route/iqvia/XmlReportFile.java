/*
 * Holds an XML report as a DOM document, parsed either from a file or from a string with a new
 * builder from the shared DocumentBuilderFactory. Any parse failure becomes an
 * IllegalArgumentException, so both constructors throw unchecked. asText writes the whole document
 * back through an identity transformer from the shared TransformerFactory with the declaration
 * left off, and childByName looks up direct child elements.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * An XML report read into a document. asText gives it back without an XML declaration, so that it
 * can be put inside another XML document.
 */
public class XmlReportFile {

    protected Document document;

    public XmlReportFile(final File f) {
        // The file's URI is the system id, so the parser can resolve relative references against
        // the file's folder.
        document = parse(new InputSource(f.toURI().toString()));
    }

    public XmlReportFile(final String xml) {
        document = parse(new InputSource(new StringReader(xml)));
    }

    private static Document parse(InputSource source) {
        try {
            // A new DocumentBuilder for each parse; only the factory is shared.
            return XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder().parse(source);
        }
        catch (ParserConfigurationException | SAXException | IOException e) {
            throw new IllegalArgumentException("Rapport is geen leesbare XML: " + e.getMessage(), e);
        }
    }

    /**
     * @return the first child element of the parent with that name, or null when there is none.
     */
    Element childByName(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            // Only element nodes count; text and comments between them are skipped, and getTagName
            // gives the name as written, prefix included.
            if (n instanceof Element e && name.equals(e.getTagName())) {
                return e;
            }
        }
        return null;
    }

    public String asText() {
        try {
            StringWriter text = new StringWriter();
            Transformer t = XMLFactoryCache.getTransformerFactory().newTransformer();
            t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            t.transform(new DOMSource(document), new StreamResult(text));
            return text.toString();
        }
        catch (TransformerException e) {
            throw new IllegalStateException("Rapport kan niet als tekst worden geschreven", e);
        }
    }
}
