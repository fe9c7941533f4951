/**
 * Binds the types package to this namespace, child elements qualified.
 */
@XmlSchema(namespace = "http://pvm.dis.mimedex.com/types/", elementFormDefault = XmlNsForm.QUALIFIED)
package com.mimedex.dis.pvm.types;

import jakarta.xml.bind.annotation.XmlNsForm;
import jakarta.xml.bind.annotation.XmlSchema;
