/*
 * Builds JAX-WS client proxies for the Pvm interface. A static block run at class load fixes a
 * default WSDL URL, which the constructors without a WSDL argument use. The other constructors
 * take the caller's WSDL location, service name and features and pass them to Service. Callers
 * then ask getAanleverplanningServicePVM for a proxy bound to the AanleverplanningServicePVM port.
 */
package com.mimedex.dis.pvm;

import jakarta.xml.ws.Service;
import jakarta.xml.ws.WebEndpoint;
import jakarta.xml.ws.WebServiceClient;
import jakarta.xml.ws.WebServiceFeature;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.namespace.QName;

@WebServiceClient(name = "pvm", targetNamespace = "http://pvm.dis.mimedex.com/", wsdlLocation = "file:/jenkins_node1/workspace/ZorgTTP-develop/pvm-xml/src/main/wsdl/aanleverplanning.wsdl")
public class Pvm_Service
    extends Service
{

    public final static URL WSDL_LOCATION;
    public final static QName SERVICE = new QName("http://pvm.dis.mimedex.com/", "pvm");
    /**
     * Port QName passed to getPort; it selects the WSDL port whose binding and endpoint address
     * the proxy uses.
     */
    public final static QName AanleverplanningServicePVM = new QName("http://pvm.dis.mimedex.com/", "AanleverplanningServicePVM");

    static {
        URL url = null;
        try {
            url = URI.create("file:/jenkins_node1/workspace/ZorgTTP-develop/pvm-xml/src/main/wsdl/aanleverplanning.wsdl").toURL();
        } catch (MalformedURLException e) {
            Logger.getLogger(Pvm_Service.class.getName()).log(
                Level.INFO, 
                "Can not initialize the default wsdl from {0}", "file:/jenkins_node1/workspace/ZorgTTP-develop/pvm-xml/src/main/wsdl/aanleverplanning.wsdl");
        }
        // Assigned outside the try so the final field is set once; if the URL could not be formed,
        // the failure is only logged and the field is null, which the default-WSDL constructors
        // then pass to Service.
        WSDL_LOCATION = url;
    }

    public Pvm_Service(URL wsdlLocation) {
        super(wsdlLocation, SERVICE);
    }

    public Pvm_Service(URL wsdlLocation, QName serviceName) {
        super(wsdlLocation, serviceName);
    }

    public Pvm_Service() {
        super(WSDL_LOCATION, SERVICE);
    }

    public Pvm_Service(WebServiceFeature ... features) {
        super(WSDL_LOCATION, SERVICE, features);
    }

    public Pvm_Service(URL wsdlLocation, WebServiceFeature ... features) {
        super(wsdlLocation, SERVICE, features);
    }

    public Pvm_Service(URL wsdlLocation, QName serviceName, WebServiceFeature ... features) {
        super(wsdlLocation, serviceName, features);
    }

    /**
     * 
     * @return
     *     returns Pvm
     */
    @WebEndpoint(name = "AanleverplanningServicePVM")
    public Pvm getAanleverplanningServicePVM() {
        // Delegates to Service.getPort, which returns a dynamic proxy implementing Pvm for the
        // AanleverplanningServicePVM port.
        return super.getPort(AanleverplanningServicePVM, Pvm.class);
    }

    /**
     * 
     * @param features
     *     A list of {@link WebServiceFeature} to configure on the proxy.  Supported features not in the <code>features</code> parameter will have their default values.
     * @return
     *     returns Pvm
     */
    @WebEndpoint(name = "AanleverplanningServicePVM")
    public Pvm getAanleverplanningServicePVM(WebServiceFeature... features) {
        return super.getPort(AanleverplanningServicePVM, Pvm.class, features);
    }

}
