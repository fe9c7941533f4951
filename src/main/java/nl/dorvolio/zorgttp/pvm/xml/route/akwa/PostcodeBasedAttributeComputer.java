/*
 * Adds one attribute to Patient elements, looked up in a PostcodeData table by the element's
 * postcodegebied attribute. The new attribute is named "ses" without a namespace by default, and
 * both can be changed through setters.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

public class PostcodeBasedAttributeComputer extends AbstractAttributeReplacer {
	private QName postcode = new QName("postcodegebied");
	private PostcodeData table;
	private String attributeName = "ses";
	private String namespaceUri = null;
	/**
	 * The empty default means an unknown or absent postcode still yields the attribute, with an
	 * empty value; setting this to null makes find return null, and then no attribute is added.
	 */
	private String whenNotFound = "";

	public PostcodeBasedAttributeComputer() {
		setElementSelector("Patient");
	}

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		QName attrName = new QName(namespaceUri, attributeName);
		// The table must be set before this runs; a missing postcodegebied attribute passes null
		// as the postcode.
		String value = table.find(attributeValue(input, postcode), whenNotFound);
		if (value != null) {
			input.add(createAttribute(attrName, value));
		}
		// The same collection that came in is changed and returned.
		return input;
	}

	private String attributeValue(Collection<Attribute> attributes, QName name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	public void setAttributeName(String attributeName) {
		this.attributeName = attributeName;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public void setWhenNotFound(String whenNotFound) {
		this.whenNotFound = whenNotFound;
	}

	public void setTable(PostcodeData table) {
		this.table = table;
	}
}
