package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.impl.DirectFieldLabelSelector;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.dorvolio.zorgttp.pvm.xml.validation.compare.FieldCompare;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Aggregating generator that justifies each respective field value depending on its index
 * or the label of its {@link DirectFieldLabelSelector} (see {@link Justifier}.justify)
 * for every respective index of all the {@link FieldSelector}'s.
 * <p/>
 * The cBasis string is built dynamically at every {@code generate} invocation.
 * <p/>
 * This generator is meant to be used whenever:
 * <ul>
 * <li>multiple fields have to be hashed</li>
 * <li>and every of such field hashes needs a different justifying</li>
 * </ul>
 * <p/>
 * Per hashed field a key-value set of index-justifier can be defined
 * as well as a default justifier (which defaults to returning the value unchanged).<p/>
 * When no justifier is defined for the index, the KEY is compared with the
 * label of the {@link DirectFieldLabelSelector}.
 */
public class JustifyingAggregatingGenerator extends BaseAggregatingGenerator {
	private static final Logger LOGGER = LoggerFactory.getLogger(JustifyingAggregatingGenerator.class);

	/**
	 * Keys are field indexes as strings. A String value is parsed as a boolean, and a FieldCompare
	 * is evaluated for each record.
	 */
	private Map<String, Object> useFieldValue = null;
	protected Map<String, Justifier> justifiers;
	/**
	 * The default justifier returns the value unchanged.
	 */
	protected Justifier defaultJustifier = v -> v;

	@Override
	protected String getValue(PseudonimizationRecordContext pc, int index) {
		Justifier justifier = lookupJustifier(index);
		if (justifier == null) {
			// no justifier defined for this field, apply default justifier
			justifier = defaultJustifier;
		}
		//Determine if the value should be used or empty value for the field (default is used)
		boolean use = getFieldValueUsage(pc, index);
		final String value;
		if (use) {
			value = justifier.justify(getValueToJustify(pc, index));
		} else {
			// An unused field contributes an empty string, so the fields after it keep their
			// positions in the basis.
			value = "";
		}
		return value;
	}

	/**
	 * Return the value to justify.
	 *
	 * @param pc    the pseudo record
	 * @param index the index of the field in question
	 * @return the value to justify
	 */
	protected String getValueToJustify(PseudonimizationRecordContext pc, int index) {
		return super.getValue(pc, index);
	}

	/**
	 * return the value of useFieldValue from the config or default to true.
	 *
	 * @param pc   The pseude record context
	 * @param fieldIndex the index of the field in question
	 * @return If the fields value must be used
	 */
	private boolean getFieldValueUsage(PseudonimizationRecordContext pc, int fieldIndex) {
		boolean usage = false;
		// A missing map or key means the field is used. A String counts only if it is "true" in
		// any case, so "yes" gives false. Any other value type gives false.
		if (useFieldValue == null || useFieldValue.get(Integer.toString(fieldIndex)) == null) {
			usage = true;
		} else if (useFieldValue.get(Integer.toString(fieldIndex)) instanceof String usageStr) {
			usage = Boolean.parseBoolean(usageStr);
			LOGGER.debug("FieldValueUsage; String value {}", usage);
		} else if (useFieldValue.get(Integer.toString(fieldIndex)) instanceof FieldCompare fieldCompare) {
			usage = fieldCompare.compare(pc);
			LOGGER.debug("FieldValueUsage; Field compare bean with resulting value {}", usage);
		}
		return usage;
	}

	/**
	 * Determines the justifier for the given index.
	 *
	 * @param i The index
	 * @return The determined justifier or null if no specific justifier is defined for the given index
	 */
	protected Justifier lookupJustifier(int i) {
		Justifier j = null;
		if (justifiers != null) {
			// A justifier keyed by index takes precedence over one keyed by the selector's label.
			j = justifiers.get(String.valueOf(i));
			// there is NO justifier assigned for the current FieldSelector,
			// so, maybe there is one assigned to the label of this FieldSelector
			if (j == null) {
				// The index must be valid for fieldSelectorsList. Only DirectFieldLabelSelector
				// offers a label to fall back on.
				FieldSelector fieldSelector = fieldSelectorsList.get(i);
				if (fieldSelector instanceof DirectFieldLabelSelector) {
					String label = ((DirectFieldLabelSelector) fieldSelector).getLabel();
					j = justifiers.get(label);
				}
			}
		}
		
		return j;
	}

	public void setDefaultJustifier(Justifier defaultJustifier) {
		this.defaultJustifier = defaultJustifier;
	}

	public void setJustifiers(Map<String, Justifier> justifiers) {
		// The map is stored as given, not copied.
		this.justifiers = justifiers;
	}

	public void  setUseFieldValue(Map<String, Object> useFieldValue) { this.useFieldValue = useFieldValue; }
}
