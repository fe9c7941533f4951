package com.mimedex.dis.pvm.types;

import jakarta.xml.bind.JAXBElement;
import jakarta.xml.bind.annotation.XmlElementDecl;
import jakarta.xml.bind.annotation.XmlRegistry;

import javax.xml.namespace.QName;

/**
 * This object contains factory methods for each 
 * Java content interface and Java element interface 
 * generated in the com.mimedex.dis.pvm.types package. 
 * <p>An ObjectFactory allows you to programatically 
 * construct new instances of the Java representation 
 * for XML content. The Java representation of XML 
 * content can consist of schema derived interfaces 
 * and classes representing the binding of schema 
 * type definitions, element declarations and model 
 * groups.  Factory methods for each of these are 
 * provided in this class.
 * 
 */
@XmlRegistry
public class ObjectFactory {

    /**
     * These QNames must match the WSDL element names used in Pvm's BARE binding, or requests and
     * responses fail to unmarshal.
     */
    private final static QName _CheckAanleverplanningElement_QNAME = new QName("http://pvm.dis.mimedex.com/types/", "checkAanleverplanningElement");
    private final static QName _CheckAanleverplanningResponseElement_QNAME = new QName("http://pvm.dis.mimedex.com/types/", "checkAanleverplanningResponseElement");

    /**
     * Create a new ObjectFactory that can be used to create new instances of schema derived classes for package: com.mimedex.dis.pvm.types
     * 
     */
    public ObjectFactory() {
    }

    /**
     * Create an instance of {@link CheckAanleverplanning }
     * 
     */
    public CheckAanleverplanning createCheckAanleverplanning() {
        return new CheckAanleverplanning();
    }

    /**
     * Create an instance of {@link CheckAanleverplanningResponse }
     * 
     */
    public CheckAanleverplanningResponse createCheckAanleverplanningResponse() {
        return new CheckAanleverplanningResponse();
    }

    /**
     * Create an instance of {@link Aanleverplanning }
     * 
     */
    public Aanleverplanning createAanleverplanning() {
        return new Aanleverplanning();
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CheckAanleverplanning }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://pvm.dis.mimedex.com/types/", name = "checkAanleverplanningElement")
    public JAXBElement<CheckAanleverplanning> createCheckAanleverplanningElement(CheckAanleverplanning value) {
        // The scope argument is null, so the element is global, not local to any enclosing type.
        return new JAXBElement<CheckAanleverplanning>(_CheckAanleverplanningElement_QNAME, CheckAanleverplanning.class, null, value);
    }

    /**
     * Create an instance of {@link JAXBElement }{@code <}{@link CheckAanleverplanningResponse }{@code >}}
     * 
     */
    @XmlElementDecl(namespace = "http://pvm.dis.mimedex.com/types/", name = "checkAanleverplanningResponseElement")
    public JAXBElement<CheckAanleverplanningResponse> createCheckAanleverplanningResponseElement(CheckAanleverplanningResponse value) {
        // Wraps the response as its top-level element; JAXB needs this because the class has no
        // @XmlRootElement.
        return new JAXBElement<CheckAanleverplanningResponse>(_CheckAanleverplanningResponseElement_QNAME, CheckAanleverplanningResponse.class, null, value);
    }

}
