/*
 * Replaces the postcode and three birth-country attributes of Patient elements with an encrypted
 * value and a descriptor. The constructor registers the four source attributes for dropping.
 * prepare builds a PostcodeEnGeboortelandenTuple and passes its initializer to loadInCache;
 * computeNewAttributes later builds a tuple from the same four attributes and passes the same
 * initializer to encryptUsingCache.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.akwa;

import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeTRESEncryptor;

public class PostcodeGeboortelandenTRESAttributeReplacer extends AbstractAttributeTRESEncryptor {
	private QName postcodegebied = new QName("postcodegebied");
	private QName geboortelandMoeder = new QName("geboortelandMoeder");
	private QName geboortelandVader = new QName("geboortelandVader");
	private QName geboortelandPatient = new QName("geboortelandPatient");

	private String attributeEncrypted = "tres-value";
	private String attributeDescriptor = "tres-descriptor";

	private String namespaceUri = null;

	public PostcodeGeboortelandenTRESAttributeReplacer() {
		drop.add(postcodegebied);
		drop.add(geboortelandPatient);
		drop.add(geboortelandMoeder);
		drop.add(geboortelandVader);
		setElementSelector("Patient");
		setMaxPerRequest(250);
	}

	@Override
	public boolean prepare(Collection<Attribute> input) {
		PostcodeEnGeboortelandenTuple tuple = new PostcodeEnGeboortelandenTuple(
				attributeValue(input, postcodegebied),
				attributeValue(input, geboortelandPatient),
				attributeValue(input, geboortelandMoeder),
				attributeValue(input, geboortelandVader)
		);

		// An empty tuple is not handed to the cache and prepare reports false.
		if (!tuple.isEmpty()) {
			loadInCache(tuple.getInitializer());
			return true;
		}
		return false;
	}

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> input) {
		PostcodeEnGeboortelandenTuple tuple = new PostcodeEnGeboortelandenTuple(
				attributeValue(input, postcodegebied),
				attributeValue(input, geboortelandPatient),
				attributeValue(input, geboortelandMoeder),
				attributeValue(input, geboortelandVader)
		);

		QName attrName = new QName(namespaceUri, attributeEncrypted);
		// An empty tuple gets an empty tres-value without calling encryptUsingCache, but the
		// descriptor below is still added, with all four flags false.
		input.add(createAttribute(attrName, tuple.isEmpty() ? "" : encryptUsingCache(tuple.getInitializer())));

		attrName = new QName(namespaceUri, attributeDescriptor);
		input.add(createAttribute(attrName, tuple.getDescriptor()));

		return input;
	}

	/**
	 * Matches on the full QName, so an attribute in a namespace does not match these unqualified
	 * names; returns null when absent.
	 */
	private String attributeValue(Collection<Attribute> attributes, QName name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}
}
