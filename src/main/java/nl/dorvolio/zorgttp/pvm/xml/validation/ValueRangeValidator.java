package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.xml.std.SingleValueValidator;

import org.apache.commons.lang3.StringUtils;

public class ValueRangeValidator extends SingleValueValidator {

    private Map<String, Long> expectedFieldCount = new LinkedHashMap<String, Long>();
    private long other = 0;
    private boolean normalizeValues = true;
    private boolean noRecordsValid = true;

    public ValueRangeValidator() {
    }

    @Override
    protected ValidationDescription validateValue(final String value, String sourceRef, String additionalSourceRef) {
        // Values never fail one at a time; the verdict comes from afterLastRecord.
        present(value);
        return null;
    }

    protected ValidationDescription validateRange(final Map<String, Long> counts, final long other, final boolean noRecordsValid) {
        for (Long count : counts.values()) {
            // Passes as soon as any expected value occurred at least once, however many unexpected
            // values there were.
            if (count.intValue() > 0) {
                return null;
            }
        }
        //all expected values are absent, so to return error need to know that there is at least one record
        if (other == 0 && noRecordsValid) {
            return null;
        } else {
            return createError(StringUtils.join(counts.keySet(), ", "), "", "");
        }
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return validateRange(expectedFieldCount, other, noRecordsValid);
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // Counts are reset but the configured keys are kept, so the range survives between runs.
        other = 0;
        for (String s : expectedFieldCount.keySet()) {
            expectedFieldCount.put(s, 0L);
        }
        return super.beforeFirstRecord();
    }

    private void present(final String value) {
        // Values outside the range, including null, count as other.
        if (count(normalize(value)) == 0) {
            other++;
        }
    }

    private long count(String normalizedValue) {
        Long count = expectedFieldCount.get(normalizedValue);
        if (count == null) {
            return 0;
        } else {
            expectedFieldCount.put(normalizedValue, ++count);
            return count;
        }
    }

    /**
     * Sets the range for values
     * 
     * @param expected
     *            list of allowed values
     */
    public void setExpectedRange(List<String> expected) {
        expectedFieldCount.clear();
        for (String s : expected) {
            // Range values are normalized the same way as incoming ones, so normalizeValues must
            // be set before the range to take effect on keys.
            expectedFieldCount.put(normalize(s), 0L);
        }
    }

    protected String normalize(final String s) {
        if ( s == null || !normalizeValues) {
            return s;
        }
        // Lower-cases before trimming, e.g. " Ja " becomes "ja".
        return s.toLowerCase().trim();
    }

    /**
     * Set to true to have incoming values case-insensitively matched and ignore leading or trailing whitespaces.
     * 
     * @param normalizeValues
     */
    public void setNormalizeValues(boolean normalizeValues) {
        this.normalizeValues = normalizeValues;
    }

    /**
     * If false this validation will fail if there are no records to validate against. This is necessary because normally, if all rule values are absent the validation is passed.
     * @param noRecordsValid
     */
    public void setNoRecordsValid(boolean noRecordsValid) {
        this.noRecordsValid = noRecordsValid;
    }
}
