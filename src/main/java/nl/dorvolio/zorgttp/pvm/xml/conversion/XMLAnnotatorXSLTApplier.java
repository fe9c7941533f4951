/*
 * Supplies the XSLT source by parsing the file into a JDOM document and passing it to annotate
 * before wrapping it; annotate is empty here, so the document goes through unchanged unless a
 * subclass overrides it.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;

import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.jdom2.Document;
import org.jdom2.input.DOMBuilder;
import org.jdom2.transform.JDOMSource;
import org.xml.sax.SAXException;

public class XMLAnnotatorXSLTApplier extends XSLTApplier {

    @Override
    public JDOMSource getSource(File file) throws IOException {
        // Missing files fail with FileNotFoundException; parser setup errors become IOException,
        // and malformed XML becomes an unchecked RuntimeException.
        if (file.exists()) {
            try {
                DocumentBuilder dBuilder =
                        XMLFactoryCache.getDocumentBuilderFactory().newDocumentBuilder();
                Document document;
                document = new DOMBuilder().build(dBuilder.parse(file));
                annotate(document);
                return new JDOMSource(document);
            } catch (ParserConfigurationException e) {
                throw  new IOException(e);
            } catch (SAXException e) {
                throw new RuntimeException(e);
            }
        } else {
            throw new FileNotFoundException(file.getPath());
        }
    }

    public void annotate(Document document) throws IOException {
    }
}
