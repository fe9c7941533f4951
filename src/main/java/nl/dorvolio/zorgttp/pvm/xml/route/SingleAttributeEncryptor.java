package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.ArrayList;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

/**
 * Special attribute encryptor that encrypts a single attribute for a single element in an XML stream.
 * The configuration is given by element
 * {@link #setElementSelector(String)} and {@link #setAttributeQName(QName)}.
 *
 */
public class SingleAttributeEncryptor extends AbstractAttributeTRESEncryptor {

    private QName attributeName = null;

    /** By default encrypt tres elements. */
    public SingleAttributeEncryptor() {
        setElementSelector("tres");
    }

    /**
     * Load attribute value into cache for re-use.
     */
    public boolean prepare(Collection<Attribute> attrs) {
        // A missing attribute, or a null attributeName that matches nothing, gives false and
        // leaves the cache unchanged.
        Attribute attribute = findByName(attrs, attributeName);
        if (attribute != null) {
            loadInCache(attribute.getValue());
            return true;
        }
        return false;
    }

    @Override
    public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
        // The input is copied, so the caller's collection is not modified.
        ArrayList<Attribute> result = new ArrayList<>(input);
        Attribute in = findByName(input, attributeName);
        if (in != null) {
            result.remove(in);
            // The encrypted attribute is placed at the end of the list, not in its original
            // position.
            result.add(createAttribute(attributeName, encryptUsingCache(in.getValue())));
        }
        return result;
    }

    private Attribute findByName(Collection<Attribute> attrs, QName name) {
        for (Attribute attribute : attrs) {
            // Comparison uses the QName, namespace included; the first match wins.
            if (attribute.getName().equals(name)) {
                return attribute;
            }
        }
        return null;
    }

    public void setAttributeQName(QName q) {
        this.attributeName = q;
    }

    public void setAttributeName(String s) {
        this.attributeName = new QName(s);
    }
}
