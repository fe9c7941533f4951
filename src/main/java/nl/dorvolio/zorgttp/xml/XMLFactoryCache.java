/*
 * Hands out one shared instance of each of six JAXP factory kinds, each made lazily on the first
 * request. Every getter is static synchronized, so they all share the class monitor: concurrent
 * first calls create only one instance, and later calls return that same object. The
 * newDefaultFactory and newDefaultInstance calls select the JDK's built-in implementation without
 * the service lookup, so another parser library on the class path or a factory system property
 * does not change which one is made.
 */
package nl.dorvolio.zorgttp.xml;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLOutputFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.validation.SchemaFactory;

/**
 * Shared XML factories, made once. The JDK's own implementations are used, whatever else is on
 * the class path: readers rely on its Characters.toString() giving the text.
 */
public class XMLFactoryCache {
    /**
     * Null until the matching getter first runs; written and read only inside that synchronized
     * getter.
     */
    private static XMLEventFactory eventFactory;
    private static XMLInputFactory inputFactory;
    private static XMLOutputFactory outputFactory;
    private static TransformerFactory transformerFactory;
    private static DocumentBuilderFactory documentBuilderFactory;
    private static SchemaFactory schemaFactory;

    /**
     * No instances; all access is static.
     */
    private XMLFactoryCache() {
    }

    /**
     * A setting one caller changes on the returned factory is seen by every later caller, since
     * the same object is returned each time.
     */
    public static synchronized XMLEventFactory getXMLEventFactory() {
        if (eventFactory == null) {
            eventFactory = XMLEventFactory.newDefaultFactory();
        }
        return eventFactory;
    }

    public static synchronized XMLInputFactory getXMLInputFactory() {
        if (inputFactory == null) {
            inputFactory = XMLInputFactory.newDefaultFactory();
        }
        return inputFactory;
    }

    public static synchronized XMLOutputFactory getXMLOutputFactory() {
        if (outputFactory == null) {
            outputFactory = XMLOutputFactory.newDefaultFactory();
        }
        return outputFactory;
    }

    public static synchronized TransformerFactory getTransformerFactory() {
        if (transformerFactory == null) {
            transformerFactory = TransformerFactory.newDefaultInstance();
        }
        return transformerFactory;
    }

    public static synchronized DocumentBuilderFactory getDocumentBuilderFactory() {
        if (documentBuilderFactory == null) {
            documentBuilderFactory = DocumentBuilderFactory.newDefaultInstance();
        }
        return documentBuilderFactory;
    }

    public static synchronized SchemaFactory getSchemaFactory() {
        if (schemaFactory == null) {
            schemaFactory = SchemaFactory.newDefaultInstance();
        }
        return schemaFactory;
    }
}
