/*
 * Declares the SOAP contract for one operation: a JAX-WS proxy implementing it sends a
 * CheckAanleverplanning request and returns the CheckAanleverplanningResponse the service replies
 * with.
 */
package com.mimedex.dis.pvm;

import com.mimedex.dis.pvm.types.CheckAanleverplanning;
import com.mimedex.dis.pvm.types.CheckAanleverplanningResponse;
import com.mimedex.dis.pvm.types.ObjectFactory;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebResult;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;

@WebService(targetNamespace = "http://pvm.dis.mimedex.com/", name = "pvm")
@XmlSeeAlso({ObjectFactory.class})
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
public interface Pvm {

    @WebResult(name = "checkAanleverplanningResponseElement", targetNamespace = "http://pvm.dis.mimedex.com/types/", partName = "parameters")
    @WebMethod(action = "http://pvm.dis.mimedex.com//checkAanleverplanning")
    public CheckAanleverplanningResponse checkAanleverplanning(
        @WebParam(partName = "parameters", name = "checkAanleverplanningElement", targetNamespace = "http://pvm.dis.mimedex.com/types/")
        CheckAanleverplanning parameters
    );
}
