package nl.dorvolio.zorgttp.pvm.xml.validation.palga;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Simply validates that a value is unique within the input.<br>
 * Elements are remembered as Map keys and on reset the map is cleared.
 * 
 *
 */
public class UniqByMapValidator extends SingleValueValidator {

	protected Map<String, Object> values = new HashMap<String, Object>();
	
	protected ValidationDescription validateValue(final String value,
			final String sourceRef, final String additionalSourceRef) {
		// Null is never reported as a duplicate, but it is still stored as a key.
		if ((value!=null) && values.containsKey(value)) {
			return createError(value, sourceRef, additionalSourceRef);
		}
		// The key is stored even when it was already present only in a previous input before
		// reset, so the first occurrence always passes.
		values.put(value, sourceRef);
		return null;
	}
	
	/* (non-Javadoc)
	 * @see nl.zorgttp.pseudonym.hash.std.SingleValueValidator#beforeFirstRecord()
	 */
	@Override
	public ValidationDescription beforeFirstRecord() {
		// Clearing before each input makes uniqueness apply per input, not across inputs.
		reset();
		return super.beforeFirstRecord();
	}
	
	public void reset() {
		if (values != null) {
			values.clear();
		}
	}
}
