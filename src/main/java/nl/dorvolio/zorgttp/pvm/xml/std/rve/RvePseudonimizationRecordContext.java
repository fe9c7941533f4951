/*
 * Decides whether a record's labelled values are all second-order pseudonyms, checking only the
 * fields the line format marks as pseudonym fields.
 */
package nl.dorvolio.zorgttp.pvm.xml.std.rve;

import java.util.Iterator;
import java.util.Map;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

public class RvePseudonimizationRecordContext extends DefaultPseudonimizationRecordContext {

	public boolean isSecondPseudonimised(LineFormatSpecifier lineFormat) {
		boolean isPseuRecord = true;
		Iterator<Map.Entry<String, String>> keyValuePairs = labeledValues.entrySet().iterator();
		Map.Entry<String, String> entry = null;
		// The loop stops at the first pseudonym field whose value fails the pattern, so one bad
		// value makes the whole record false.
		for (int i = 0; i < labeledValues.size() && isPseuRecord; i++) {
			entry = keyValuePairs.next();
			if (isPseudonymField(entry.getKey(), lineFormat)) {
				String value = entry.getValue();
				isPseuRecord = isSecondOrderPseudonym(value);
			}
		}

		// An empty map gives false even though the loop found no failing value.
		return isPseuRecord && labeledValues.size() > 0;
	}

	private boolean isPseudonymField(String label, LineFormatSpecifier lineFormat) {
		boolean result = true;
		// Without a line format or field list every label counts as a pseudonym field; with one, a
		// label counts only if some field has that tag and is flagged as a pseudonym.
		if (lineFormat != null && lineFormat.getFields() != null) {
			result = false;
			for (FixedLengthField f : lineFormat.getFields()) {
				if (f.getTag().equals(label) && f.isPseudonym()) {
					result = true;
				}
			}
		}
		return result;
	}

	private boolean isSecondOrderPseudonym(String value) {
		boolean result = false;
		if (value != null && value.length() == 32) {
			// Null or any length other than 32 fails first; then "AB2C" followed by 28 spaces
			// matches, as does "AB2C" followed by 28 non-space characters, but a tail mixing
			// spaces and other characters fails.
			result = Pattern.matches("[A-Z][A-Z]2[A-Z]([ ]{28}|[^ ]{28})", value);
		}
		return result;
	}
}
