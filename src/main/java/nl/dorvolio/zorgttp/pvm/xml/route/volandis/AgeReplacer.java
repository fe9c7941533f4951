/*
 * Adds a derived age attribute to elements selected as "Afgeleid". computeNewAttributes reads a
 * birth date attribute, an optional reference date attribute and an optional pattern attribute.
 * computedAge then parses the dates with a strict SimpleDateFormat and passes them to the injected
 * AgeComputer. The names of the date and reference attributes are kept in the inherited drop
 * collection, and their setters swap the old name for the new one there. Whenever no age can be
 * computed, the attribute collection is returned without an added age.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.volandis;

import java.text.SimpleDateFormat;
import java.util.Collection;

import javax.xml.namespace.QName;
import javax.xml.stream.events.Attribute;

import nl.dorvolio.zorgttp.pvm.xml.conversion.AgeComputer;
import nl.dorvolio.zorgttp.pvm.xml.route.AbstractAttributeReplacer;

public class AgeReplacer extends AbstractAttributeReplacer {

	/**
	 * Used when the element carries no pattern attribute, so a value such as "19800315" is parsed
	 * as 15 March 1980.
	 */
	private String pattern = "yyyyMMdd";
	private QName dateAttribute = new QName("geboortedatum");
	private QName referenceAttribute = new QName("activiteitdatum");
	private QName patternTag = new QName("pattern");

	private String ageTag = "leeftijd";
	/**
	 * QName treats a null URI as the empty namespace, so by default the added age attribute has no
	 * namespace.
	 */
	private String namespaceUri = null;
	private AgeComputer ageComputer;

	public AgeReplacer() {
		// Both default source attribute names are registered in drop from the start, so a freshly
		// built replacer already lists them.
		setElementSelector("Afgeleid");
		drop.add(dateAttribute);
		drop.add(referenceAttribute);
	}

	@Override
	public Collection<Attribute> computeNewAttributes(Collection<Attribute> attributes) {
		// If patternTag was set to null, attributeValue never matches it and the default pattern
		// is used.
		Integer age = computedAge(attributeValue(attributes, patternTag), attributeValue(attributes, dateAttribute),
				attributeValue(attributes, referenceAttribute));
		if (age != null) {
			// Adds to the collection it was given and returns that same collection, so the
			// caller's collection must accept additions.
			attributes.add(createAttribute(new QName(namespaceUri, ageTag), age.toString()));
		}
		return attributes;
	}

	/**
	 * Returns null when the date is absent or when parsing or the age computation throws, so a bad
	 * date leaves the element without an age rather than failing.
	 */
	private Integer computedAge(String patternFromAttribute, String date, String reference) {
		String actualPattern = patternFromAttribute;
		if (actualPattern == null) {
			actualPattern = pattern;
		}

		if (date == null) {
			return null;
		}

		try {
			SimpleDateFormat sdf = new SimpleDateFormat(actualPattern);
			// Strict parsing makes a date like "20230230" throw instead of rolling over into
			// March, and that exception yields null.
			sdf.setLenient(false);
			// With no reference attribute present, the one-argument AgeComputer call decides the
			// reference itself.
			if (reference == null) {
				return ageComputer.forDate(sdf.parse(date));
			} else {
				return ageComputer.forDate(sdf.parse(date), sdf.parse(reference));
			}
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Returns the value of the first attribute with exactly this qualified name, or null when none
	 * matches or when the name is null.
	 */
	private String attributeValue(Collection<Attribute> attributes, QName name) {
		for (Attribute attribute : attributes) {
			if (attribute.getName().equals(name)) {
				return attribute.getValue();
			}
		}
		return null;
	}

	public void setAgeTag(String ageTag) {
		this.ageTag = ageTag;
	}

	public void setNamespaceUri(String namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public void setAgeComputer(AgeComputer ageComputer) {
		this.ageComputer = ageComputer;
	}

	public void setDateAttribute(String date) {
		// The old name is removed first, so a renamed date attribute does not leave the previous
		// name in drop.
		drop.remove(dateAttribute);
		dateAttribute = new QName(date);
		drop.add(dateAttribute);
	}

	public void setReferenceAttribute(String reference) {
		drop.remove(referenceAttribute);
		// A null name disables the reference: attributeValue then always returns null and the
		// one-argument AgeComputer call is used.
		referenceAttribute = reference == null ? null : new QName(reference);
		if (referenceAttribute != null) {
			drop.add(referenceAttribute);
		}
	}

	public void setPatternAttribute(String pattern) {
		// The pattern attribute is never added to drop, unlike the two date attributes.
		patternTag = pattern == null ? null : new QName(pattern);
	}

	/**
	 * Replaces the whole drop set, including the date names added by the constructor; null leaves
	 * it empty. Later calls to setDateAttribute or setReferenceAttribute still add their names
	 * back.
	 */
	public void setDrop(Collection<? extends QName> l) {
		drop.clear();
		if (l == null) {
			return;
		}

		drop.addAll(l);
	}
}
