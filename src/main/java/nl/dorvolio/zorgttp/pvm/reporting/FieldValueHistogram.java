/*
 * Counts how often each value of one labelled field appears across the records of a run, after
 * passing the value through a configurable normalizer. Each validate call adds one count and
 * reports no error, and beforeFirstRecord empties the counts. addContribution then publishes the
 * sorted keys, a null flag, the total count and the counts themselves into the report context
 * under keys built from the context suffix, or from the label when no suffix is set.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;

public class FieldValueHistogram implements PseudonimizationRecordContextValidator, ReportContributor {
    private static final String REPORT_KEY = "fieldHistogram";

    public static interface ValueNormalizer {
        /**
         * @param input pseudonym value
         * @return value used to monitor histogram on; defaults to unchanged.
         */
        String normalize(String input);
    }

    private String label;
    private String contextSuffix = null;
    private final Map<String, Integer> histogram = new LinkedHashMap<>();
    /**
     * Identity by default; setNormalizeToPrefix and setJustifierAsNormalizer replace it.
     */
    private ValueNormalizer normalizer = (v) -> v;

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
        return;
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // Missing fields and values that normalize to blank are both counted under the null key.
        boolean nullValue = true;
        String v = null;
        if (pc.isValueProvided(label)) {
            v = normalizer.normalize(pc.getValue(label));
            nullValue = StringUtils.isBlank(v);
        }

        if (nullValue) {
            putNull();
        } else {
            put(v);
        }
        return null;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        histogram.clear();
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }

    public int put(String value) {
        if (! histogram.containsKey(value)) {
            histogram.put(value, 0);
        }
        // Seeding with 0 means a new value returns 1 on its first put.
        int count = histogram.get(value) + 1;
        histogram.put(value, count);
        return count;
    }

    public int putNull() {
        return put(null);
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        // With no counts nothing is published and the method returns null instead of a key.
        if (histogram.entrySet().isEmpty()) {
            return null;
        }

        if (contextSuffix == null) {
            // The label becomes the suffix permanently, so later calls keep it even if the label
            // changes.
            contextSuffix = this.label;
        }

        String key;

        LinkedList<String> sortedKeys = new LinkedList<>(histogram.keySet());
        // Null is taken out before sorting, because natural string ordering cannot compare null,
        // and is put back at the front.
        boolean containedNull = sortedKeys.remove(null);
        Collections.sort(sortedKeys);
        if (containedNull) {
            sortedKeys.add(0, null);
        }
        key = REPORT_KEY + "_" + contextSuffix + "_" + "sorted_keys";
        reportContext.put(key, sortedKeys);

        key = REPORT_KEY + "_" + contextSuffix + "_" + "contains_null";
        reportContext.put(key, containedNull);

        key = REPORT_KEY + "_" + contextSuffix + "_" + "sum_count";
        reportContext.put(key, histogram.values().stream().mapToLong(v -> v).sum());

        key = REPORT_KEY + "_" + contextSuffix;
        // The unmodifiable map is a view of the live histogram, so later puts and clears show
        // through it.
        reportContext.put(key, Collections.unmodifiableMap(histogram));
        return key;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setContextSuffix(String contextSuffix) {
        this.contextSuffix = contextSuffix;
    }

    public void setNormalizer(ValueNormalizer normalizer) {
        this.normalizer = normalizer;
    }

    public void setNormalizeToPrefix(final int length) {
        setNormalizer(new ValueNormalizer() {
            final int prefixLength = length;
            @Override
            public String normalize(String value) {
                if (! StringUtils.isBlank(value)) {
                    // Keeps at most prefixLength characters in upper case; with length 2, "ab123"
                    // becomes "AB". Blank values pass through and are counted as null.
                    return StringUtils.left(value, prefixLength).toUpperCase();
                }
                return value;
            }
        });
    }

    public void setJustifierAsNormalizer(final Justifier justifier) {
        if (justifier == null) {
            throw new IllegalArgumentException("Cannot handle null justifier to set normalizer.");
        }
        this.normalizer = justifier::justify;
    }

}
