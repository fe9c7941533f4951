/*
 * Counts how often each expected value occurs across all records. After the last record, it passes
 * only when exactly one expected value occurred and no unexpected value did, or when there were no
 * records and that is allowed. Blank values are skipped while allowBlanks is true. All other
 * values go to the superclass, which tallies them per expected value and counts the rest as other.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

import org.apache.commons.lang3.StringUtils;

//interface=xml, doc-item=one-of
public class OneOfRangeValidator extends ValueRangeValidator {

    private boolean allowBlanks = true;

    @Override
    protected ValidationDescription validateValue(final String value, final String sourceRef, final String additionalSourceRef) {
        // With allowBlanks false a blank value is tallied like any other, so it counts as other
        // unless its normalized form is an expected value.
        if ( isValueBlank(value) && allowBlanks ) {
            return null;
        }
        return super.validateValue(value, sourceRef, additionalSourceRef);
    }

    @Override
    protected ValidationDescription validateRange(final Map<String, Long> counts, final long other, final boolean noRecordsValid) {
        String mostCommon = null;
        long max = 0;
        Set<String> present = new HashSet<String>();
        long sum = 0;
        for (Map.Entry<String, Long> entry : counts.entrySet()) {
            long count = entry.getValue();
            // The comparison is strictly greater, so on a tie the first key in map order stays
            // mostCommon; counts that are all zero leave it null.
            if (count > max) {
                mostCommon = entry.getKey();
                max = count;
            }
            if (count > 0) {
                present.add(entry.getKey());
            }
            sum += count;
        }
        if (valid(present.size(), other, sum, noRecordsValid, allowBlanks)) {
            return null;
        } else {
            return returnError(counts, other, mostCommon, present);
        }
    }

    /**
     * range is the number of distinct expected values seen, e.g. counts {a:3, b:0} with other 0
     * pass, while {a:3, b:1} fail because range is 2.
     */
    protected boolean valid(int range, long other, long sum, boolean noRecordsValid, boolean allowBlanks) {
        return (range == 1 && other == 0)
                || (sum == 0 && other == 0 && noRecordsValid);
    }

    /**
     * The error text names the present values other than the most common, e.g. {a:3, b:1} gives
     * "b", with " plus unexpected" appended when other is nonzero; with at most one present value
     * it lists every expected value instead.
     */
    protected ValidationDescription returnError(Map<String, Long> counts, long other, String mostCommon, Set<String> present) {
        Set<String> otherValues = new HashSet<String>(present);
        if (mostCommon != null) {
            otherValues.remove(mostCommon);
        }
        if (present.size() > 1) {
            //received multiple values;
            return createError(StringUtils.join(otherValues, ", ") + (other == 0 ?  "" : " plus unexpected"), "", "");
        } else {
            return createError(StringUtils.join(counts.keySet(), ", "), "", "");
        }
    }

    /**
     * Setting attribute allowBlanks="true" implies that blank values are ignored.
     * 
     * @param allow
     */
    public void setAllowBlanks(boolean allow) {
        allowBlanks = allow;
    }
}
