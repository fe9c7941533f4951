/*
 * Counts records per record type during a validation run and publishes those counts with a total
 * error count into the report under "statistics". validate never reports an error; it counts the
 * context's type, or NO_TYPE when the context or its type is null. beforeFirstRecord clears all
 * counters, and addContribution reads the occurrence summary another contributor placed in the
 * report context to total the errors.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionOccurrence;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class RecordStatisticsForReporting implements PseudonimizationRecordContextValidator, ReportContributor {
    /**
     * With this key the object under which the contribution to the report will be added.
     */
    public static final String REPORT_KEY = "statistics";
    /**
     * Used for type of record validation description context lacks type.
     */
    public static final String NO_TYPE = "NO_TYPE";

    /**
     * Report context key whose occurrence collection is summed into errorCount; null disables the
     * sum.
     */
    private String keyForOccurrenceCounts = "errorsSummary";

    private Map<String, Long> recordCounters = new HashMap<>();
    /**
     * Holds each counted type once, in first-seen order.
     */
    private List<String> recordTypes = new ArrayList<>();
    private long recordCount = 0;
    private List<String> include;
    private List<String> exclude;

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        if (pc != null && pc.getType() != null) {
            count(pc.getType());
        }
        else {
            count(NO_TYPE);
        }
        return null;
    }

    private void count(String type) {
        // include is checked first, so a type listed in both include and exclude is skipped; null
        // lists impose no filter. Filtered records add to neither the total nor the per-type
        // counts.
        if (include != null) {
            if (! include.contains(type)) {
                return;
            }
        }
        if (exclude != null) {
            if (exclude.contains(type)) {
                return;
            }
        }

        // recordCount equals the sum of all per-type counts.
        recordCount++;
        Long currentCount = recordCounters.get(type);
        if (currentCount == null) {
            recordCounters.put(type, 1L);
            recordTypes.add(type);
        }
        else {
            recordCounters.put(type, currentCount + 1);
        }
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        resetCounters();
        return null;
    }

    private void resetCounters() {
        recordCounters.clear();
        recordTypes.clear();
        recordCount = 0;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        Map<String, Object> contrib = new HashMap<>();
        contrib.put("recordCount", recordCount);
        // The types are copied into a set, while countForType is the live counter map, which the
        // next beforeFirstRecord clears.
        contrib.put("recordTypes", new HashSet<>(recordTypes));
        contrib.put("errorCount", calculateErrorCount(reportContext));
        contrib.put("countForType", recordCounters);
        reportContext.put(REPORT_KEY, contrib);
        return REPORT_KEY;
    }

    private Long calculateErrorCount(Map<String, Object> reportContext) {
        // errorCount is null when the key is null or absent from the context; occurrences of 3 and
        // 2 give 5.
        if (keyForOccurrenceCounts != null && reportContext.containsKey(keyForOccurrenceCounts)) {
            Collection<ValidationDescriptionOccurrence> occurrences = (Collection<ValidationDescriptionOccurrence>) reportContext.get(keyForOccurrenceCounts);
            long errorCount = 0;
            for (ValidationDescriptionOccurrence occ : occurrences) {
                errorCount += occ.getOccurrence();
            }
            return errorCount;
        }
        return null;
    }

    public void setKeyForOccurrenceCounts(String key) {
        keyForOccurrenceCounts = key;
    }

    public void setInclude(List<String> include) {
        this.include = include;
    }

    public void setExclude(List<String> exclude) {
        this.exclude = exclude;
    }
}
