/*
 * Counts the records passed to validate since the last beforeFirstRecord. On addContribution it
 * stores a map under REPORT_KEY holding that record count and the number of distinct source lines
 * with fatal errors and with non-fatal errors. Those error counts come from the "errors"
 * collection already in the report context. Every validation hook returns null, so this class
 * never rejects a record.
 */
package nl.dorvolio.zorgttp.pvm.reporting.dis;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Add statistics for a DIS data source to the final report.
 */
public class DISRecordStatisticsForReporting implements PseudonimizationRecordContextValidator, ReportContributor {

    public static final String REPORT_KEY = "statistics";
    private static final Logger LOGGER = LoggerFactory.getLogger(DISRecordStatisticsForReporting.class);
    /**
     * Reset by beforeFirstRecord, so an instance reused for several runs reports only the latest
     * run.
     */
    long recordCount = 0;

    /**
     * Always returns null, but increments rowcount.
     * 
     * @see nl.zorgttp.pseudonym.hash.PseudonimizationRecordContextValidator#validate(nl.zorgttp.pseudonym.hash.PseudonimizationRecordContext)
     */
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        recordCount++;
        return null;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        // Not used.
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        Map<String, Object> contrib = new HashMap<>();
        contrib.put("recordCount", recordCount);
        // Both counts come from the same error collection split on isFatal, so each error is
        // counted in exactly one of fatalCount and warningCount.
        contrib.put("fatalCount", calculateErrorCount(reportContext, true));
        contrib.put("warningCount", calculateErrorCount(reportContext, false));
        reportContext.put(REPORT_KEY, contrib);
        return REPORT_KEY;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        recordCount = 0;
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }

    /**
     * 
     * @param reportContext a map possibly containing error collections.
     * @param findFatalErrors if true only fatal errors are counted.
     * @return the number of lines containing an error.
     */
    @SuppressWarnings("unchecked")
    private Long calculateErrorCount(Map<String, Object> reportContext, boolean findFatalErrors) {
        // If the context has no "errors" entry, both counts are 0; when the entry is present it
        // must be a collection of ValidationDescription.
        Collection<ValidationDescription> errors = (Collection<ValidationDescription>) reportContext.get("errors");
        // The set makes several errors on one line count once: two fatal errors with sourceRef "7"
        // and one with "9" give fatalCount 2.
        Set<String> linesWithError = new HashSet<>();
        if (errors != null) {
            for (ValidationDescription error : errors) {
                if (findFatalErrors == error.isFatal()) {
                    processError(error, linesWithError);
                }
            }
        }
        return (long) linesWithError.size();
    }

    private void processError(ValidationDescription error, Set<String> linesWithError) {
        String lineNrString = error.getSourceRef();
        try {
            int lineNr = 0;
            if (StringUtils.isBlank(lineNrString)) {
                LOGGER.warn("Source reference is blank");
            } else {
                lineNr = Integer.parseInt(lineNrString);
            }
            if (lineNr > 0) {
                // The raw string is stored, not the parsed number, so "07" and "7" count as two
                // lines; blank, zero, negative and unparsable references are never counted, and a
                // parse failure is logged rather than thrown.
                linesWithError.add(lineNrString);
            }
        } catch (Exception e) {
            LOGGER.error("Could not parse line number: {}", lineNrString, e);
        }

    }
}
