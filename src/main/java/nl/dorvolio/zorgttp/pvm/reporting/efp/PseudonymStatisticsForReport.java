package nl.dorvolio.zorgttp.pvm.reporting.efp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.reporting.ReportContributor;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

/**
 * Record validator which records what proportion of the pseudonyms in a specific column in an EFP file has a usable
 * value.
 */
public class PseudonymStatisticsForReport implements
        PseudonimizationRecordContextValidator, ReportContributor {

    public static final String LABEL = "label";
    public static final String VALID = "valid";
    public static final String VALID_AS_PERCENTAGE = "percValid";
    public static final String INVALID = "invalid";
    public static final String INVALID_AS_PERCENTAGE = "percInvalid";
    public static final String TOTAL = "total";
    /**
     * Field labels looked up in each record context, unless setFieldsOfInterest replaces them.
     */
    public static final String[] DEFAULT_FIELDS_OF_INTEREST = new String[] { "built-in:BSN", "mitsnr" };
    public static String REPORT_CONTEXT_KEY = "pseudonymStatistics";

    Map<String, Integer> totals = new HashMap<>();
    Map<String, Integer> validOccurrenceCounts = new HashMap<>();
    /**
     * Arrays.asList returns a fixed-size list backed by the shared array.
     */
    List<String> fieldsOfInterest = Arrays.asList(DEFAULT_FIELDS_OF_INTEREST);

    /**
     * Increment a map counter.
     * 
     * @param field
     * @param tally
     * @return the count before incrementing.
     */
    int increment(String field, Map<String, Integer> tally) {
        // The counter starts at 0 so that the put below always finds a value.
        if (!tally.containsKey(field)) {
            tally.put(field, 0);
        }
        // Map.put returns the previous value, so this returns the count before the increment. It
        // is never null because of the seeding above.
        return tally.put(field, tally.get(field) + 1);
    }

    /**
     * Increment the total counter and, if the value is valid, the valid counter for this field.
     * 
     * @param field
     * @param isValid
     * @return the total count before incrementing.
     */
    int add(String field, boolean isValid) {
        // The valid counter is only created once a valid value is seen, so report() must allow for
        // it being missing.
        if (isValid) {
            increment(field, validOccurrenceCounts);
        }
        return increment(field, totals);
    }

    /**
     * This validator can never 'break' validation in the context of the record quality.
     * 
     * @see nl.zorgttp.pseudonym.hash.PseudonimizationRecordContextValidator#validate(nl.zorgttp.pseudonym.hash.PseudonimizationRecordContext)
     */
    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        for (String label : fieldsOfInterest) {
            // A null value is not counted at all, neither as valid nor as invalid, so the total
            // covers only records that carry the field.
            if (pc.getValue(label) != null) {
                add(label, pc.isValueValid(label));
            }
        }
        return null;
    }

    /**
     * Nothing needs to be done beforeFirstRecord.
     */
    @Override
    public ValidationDescription beforeFirstRecord() {
        return null;
    }

    /**
     * Nothing needs to be done after the last record either.
     */
    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }

    /**
     * Calculate the percentage of invalid/valid pseudonyms per field of interest.
     *
     * @return one line per field of interest.
     */
    public List<Map<String, Object>> report() {
        List<Map<String, Object>> result = new ArrayList<>();
        for (String field : fieldsOfInterest) {
            Map<String, Object> line = new HashMap<>();
            line.put(LABEL, field);
            // A field never seen has no total. It gets "-" placeholders, which also avoids
            // dividing by zero.
            if (totals.containsKey(field)) {
                int total = totals.get(field);
                int valid = validOccurrenceCounts.containsKey(field) ? validOccurrenceCounts.get(field) : 0;
                int invalid = total - valid;
                // Rounded to a whole percent. For example 2 valid out of 3 gives 66.67, which
                // becomes 67.
                int percValid = Math.round(100.0f * ((float) valid) / ((float) total));
                // The invalid percent is derived from the rounded valid percent, so the two always
                // add up to 100. For 1 of 3 this gives 33 and 67.
                int percInvalid = 100 - percValid;
                line.put(VALID, valid);
                line.put(VALID_AS_PERCENTAGE, percValid);
                line.put(INVALID, invalid);
                line.put(INVALID_AS_PERCENTAGE, percInvalid);
                line.put(TOTAL, total);
            } else {
                line.put(VALID, "-");
                line.put(VALID_AS_PERCENTAGE, "-");
                line.put(INVALID, "-");
                line.put(INVALID_AS_PERCENTAGE, "-");
                // The total is 0 as a number rather than "-", so report consumers see an Integer
                // here and a String in the other columns.
                line.put(TOTAL, 0);
            }
            result.add(line);
        }
        return result;
    }

    @Override
    public String addContribution(Map<String, Object> reportContext) {
        reportContext.put(REPORT_CONTEXT_KEY, report());
        return REPORT_CONTEXT_KEY;
    }

    /**
     * @param fieldsOfInterest
     *            set the fields of interest for which stats are calculated.
     */
    public void setFieldsOfInterest(List<String> fieldsOfInterest) {
        this.fieldsOfInterest = fieldsOfInterest;
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {
        // Not used.
    }
}
