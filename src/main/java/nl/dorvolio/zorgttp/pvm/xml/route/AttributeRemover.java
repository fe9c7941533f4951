package nl.dorvolio.zorgttp.pvm.xml.route;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

/**
 * Implementation of {@link AttributeReplacer} that only drops attributes and does
 * none of the replacing.
 * <p>
 * The configuration is done through setting the drop list using {@link #setAttributesToDrop(Collection)}.
 *
 */
public class AttributeRemover extends AbstractAttributeReplacer {
    /**
     * This implementation simply passes through the provided attributes.
     * @param input attributes after the element itentified by {@link #getElementSelector}
     * @return the received {@code Collection<Attribute>}
     */
    @Override
    public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
        // Drops happen afterwards, in dropAttributes, based on the configured list.
        return input;
    }

    /**
     * Configure the list of attributes to drop. Eliminates prior input.
     *
     * @param attributeNames where the items are taken to be the local names of the attributes to drop
     */
    public void setAttributesToDrop(Collection<String> attributeNames) {

        // The list is cleared first, so each call replaces earlier configuration instead of adding
        // to it.
        this.drop.clear();
        for (String localName : attributeNames) {
            // Names are built without a namespace, so only attributes with no namespace will
            // match.
            drop.add(new QName(localName));
        }
    }

}
