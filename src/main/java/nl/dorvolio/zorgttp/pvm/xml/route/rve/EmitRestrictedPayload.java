/*
 * Turns parsed fixed-position fields into StAX events, concatenated in field order. Ignored fields
 * emit nothing. Restricted payload fields become a RestrictedPayload element that carries the
 * vault key, the masked value, and a placeholder copy under whenAccessDenied. Every other field
 * becomes one element holding its masked value and a trailing newline.
 */
package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLEventFactory;
import javax.xml.stream.events.XMLEvent;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FieldMaskingFixedPositionXMLEventReader;
import nl.dorvolio.zorgttp.pvm.xml.conversion.ParsedPayloadField;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

public class EmitRestrictedPayload implements FieldMaskingFixedPositionXMLEventReader.PayloadEmitterPlug {

	private final XMLEventFactory eventFactory = XMLFactoryCache.getXMLEventFactory();
	/**
	 * Handed to RestrictedPayloadTagValueAndPlaceholder to build the access-denied text; defaults
	 * to X and can be changed with the setter.
	 */
	private String placeholderCharacter = "X";

	@Override
	public List<XMLEvent> emit(List<? extends ParsedPayloadField> fields) {
		List<XMLEvent> events = new ArrayList<XMLEvent> () ;
		for(ParsedPayloadField field : fields) {
			events.addAll(xmlBodyUnderDataAsTextInTags(field));
		}
		return events;
	}

	protected List<XMLEvent> xmlBodyUnderDataAsTextInTags(ParsedPayloadField parsedField) {
		// The ignore check comes first, so an ignored field yields no events even if it is a
		// restricted payload field.
		if (parsedField.isIgnore()) {
			return Collections.emptyList();
		}
		if (RestrictedPayloadTagValueAndPlaceholder.isRestrictedPayloadField(parsedField)) {
			return restrictedPayloadField(parsedField);
		}
		return maskedTextInElement(parsedField.getTag(), parsedField.getMaskedValue(), true);
	}

	/**
	 * Emits a <code>RestrictedPayload</code> tag, marked with the vault reference, as complex type with two
	 * children of the same type: one for the payload with restricted access and one for access denied
	 * that holds a placeholder representation.
	 * <p>
	 * I.e. <code>&lt;RestrictedPayload vault=xyz&gt;<br/>
	 * &lt;TOELICHTINGBEDRAG&gt;'toelichtingbedrag'&lt;/TOELICHTINGBEDRAG&gt;<br/>
	 * &lt;whenAccessDenied&gt;<br/>
	 * &lt;TOELICHTINGBEDRAG&gt;X(contentslength)&lt;/TOELICHTINGBEDRAG&gt;<br/>
	 * &lt;/whenAccessDenied&gt;<br/>
	 * &lt;/RestrictedPayload&gt;</code>
	 * </p>
	 */
	private List<XMLEvent> restrictedPayloadField(ParsedPayloadField parsedField) {
		List<XMLEvent> result = new ArrayList<XMLEvent> ();
		// The array holds, in order, the tag, the vault key, the masked value and the placeholder,
		// as picked apart below.
		String[] parts = RestrictedPayloadTagValueAndPlaceholder.forField(parsedField, placeholderCharacter);
		String tag = parts[0];
		String vaultKey = parts[1];
		String maskedValue = parts[2];
		String placeHolder = parts[3];
		
		result.add(eventFactory.createStartElement(new QName("RestrictedPayload"),
				List.of(eventFactory.createAttribute("vault", vaultKey)).iterator(),
				null));
			// Inner elements get no newline, so the only newline follows the closing
			// RestrictedPayload.
			result.addAll(maskedTextInElement(tag, maskedValue,false));
			result.add(eventFactory.createStartElement(new QName("whenAccessDenied"),	null, null));
				result.addAll(maskedTextInElement(tag, placeHolder,false));
			result.add(eventFactory.createEndElement(new QName("whenAccessDenied"), null));
		result.add(eventFactory.createEndElement(new QName("RestrictedPayload"), null));
		result.add(eventFactory.createCharacters("\n"));
		return result;
	}

	/**
	 * Emits a start tag, the text as one characters event, and the end tag, all with unqualified
	 * names built from the tag.
	 */
	private List<XMLEvent> maskedTextInElement(String tag, String text, boolean appendNewline) {
		List<XMLEvent> result = new ArrayList<XMLEvent> ();
		result.add(eventFactory.createStartElement(new QName(tag), null, null));
			result.add(eventFactory.createCharacters(text));
		result.add(eventFactory.createEndElement(new QName(tag), null));
		if (appendNewline) {
			result.add(eventFactory.createCharacters("\n"));
		}
		return result;
	}

	public void setPlaceholderCharacter(String placeholderCharacter) {
		this.placeholderCharacter = placeholderCharacter;
	}
}
