package nl.dorvolio.zorgttp.pvm.xml.conversion;

/**
 * Pairs a raw value with its field definition and a mask; the fields are set directly by code in
 * the same package.
 */
public class ParsedPayloadField {

	String rawValue;

	FieldMaskingFixedPositionXMLEventReader.Mask mask;

	FixedLengthField fieldDefinition;

	public String getTag() {
		String tag = fieldDefinition.getTag();
		if (tag.startsWith("built-in:")) {
			tag = tag.substring("built-in:".length());
		}
		return tag;
	}

	public boolean isIgnore() {
		// An empty tag counts as ignored, matching ParsedField, which emits nothing for it.
		return fieldDefinition.isIgnore() || "".equals(fieldDefinition.getTag());
	}

	public String getMaskedValue() {
		return mask.apply(rawValue);
	}

	public FixedLengthField getFieldDefinition() {
		return fieldDefinition;
	}

	public FieldMaskingFixedPositionXMLEventReader.Mask getMask() {
		return mask;
	}

	public String getRawValue() {
		return rawValue;
	}
}
