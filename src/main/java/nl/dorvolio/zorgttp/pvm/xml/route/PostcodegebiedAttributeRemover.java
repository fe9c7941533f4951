package nl.dorvolio.zorgttp.pvm.xml.route;

import javax.xml.namespace.QName;

/**
 * Removes the attribute <code>postcodegebied</code> from the <code>Patient</code> element(s) of the processed XML stream.
 */
public class PostcodegebiedAttributeRemover extends AttributeRemover {

    private QName postcodegebied = new QName("postcodegebied");

    public PostcodegebiedAttributeRemover() {
        // The attribute name has no namespace, so a namespaced postcodegebied attribute is not
        // matched.
        drop.add(postcodegebied);
        setElementSelector("Patient");
    }

}
