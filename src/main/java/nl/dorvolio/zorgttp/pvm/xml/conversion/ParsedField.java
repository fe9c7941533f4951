/*
 * Holds one field's raw text with its definition and turns it into StAX events. The events form
 * either a plain element named by the tag or a sourceValue element labelled with the tag. Trimming
 * is applied once, at construction, when the definition asks for it.
 */
package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.Attribute;
import javax.xml.stream.events.XMLEvent;

public class ParsedField {

	public String value;// the parsed raw value of this field

	public FixedLengthField field;// the definition of this field

	public ParsedField(String value, FixedLengthField field) {
		this.field = field;
		if (field.isTrim()) {
			this.value = value.trim();
		} else {
			this.value = value;
		}
	}

	List<XMLEvent> asPseudonymEvents(XMLEventFactory factory) {
		// An ignored field yields an empty immutable list, and an empty tag yields an empty
		// mutable list, so neither case produces output.
		if (field.isIgnore()) {
			return Collections.emptyList();
		}
		List<XMLEvent> result = new ArrayList<XMLEvent>();
		if (!field.getTag().equals("")) {
			List<Attribute> atts = createCustomAttributeList(factory);
			// The label attribute is appended after any configured attributes, so attributes
			// {code=x} with tag "dob" give a sourceValue start element with code="x" then
			// label="dob".
			atts.add(factory.createAttribute("label", field.getTag()));
			result.add(factory.createStartElement(new QName("sourceValue"), atts.iterator(), null));
			result.add(factory.createCharacters(value));
			result.add(factory.createEndElement(new QName("sourceValue"), null));
			// A newline character event follows each element.
			result.add(factory.createCharacters("\n"));
		}
		return result;
	}

	private List<Attribute> createCustomAttributeList(XMLEventFactory factory) {
		List<Attribute> atts = new ArrayList<Attribute>();
		if (field.getAttributes() != null) {
			for (Map.Entry<String, String> entry : field.getAttributes().entrySet()) {
				atts.add(factory.createAttribute(entry.getKey(), entry.getValue()));
			}
		}
		return atts;
	}

	List<XMLEvent> asDataEvents(XMLEventFactory factory) {
		if (field.isIgnore()) {
			return Collections.emptyList();
		}
		List<XMLEvent> result = new ArrayList<XMLEvent>();
		String tag = field.getTag();
		if (!tag.equals("")) {
			// The "built-in:" prefix is removed, so tag "built-in:date" produces date elements.
			if (tag.startsWith("built-in:")) {
				tag = tag.substring("built-in:".length());
			}
			result.add(factory.createStartElement(new QName(tag), null, null));
			result.add(factory.createCharacters(value));
			result.add(factory.createEndElement(new QName(tag), null));
			result.add(factory.createCharacters("\n"));
		}
		return result;
	}
}
