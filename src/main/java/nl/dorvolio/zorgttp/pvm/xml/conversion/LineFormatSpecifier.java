package nl.dorvolio.zorgttp.pvm.xml.conversion;

import java.util.ArrayList;
import java.util.List;

/**
 * The layout of one kind of fixed-position line: the key that tells the kind apart and the fields
 * in their order on the line.
 */
public class LineFormatSpecifier {

	/**
	 * May stay null for a single line format; the reader then gives it a default key.
	 */
	private String key;

	/**
	 * The list order is the order of the fields on the line. setFields keeps the given list
	 * itself.
	 */
	private List<FixedLengthField> fields = new ArrayList<>();

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public List<FixedLengthField> getFields() {
		return fields;
	}

	public void setFields(List<FixedLengthField> fields) {
		this.fields = fields;
	}
}
