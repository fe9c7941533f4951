package nl.dorvolio.zorgttp.pvm.xml.validation;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextValidator;

/**
 * Counts the records of a run and, after the last one, reports an error when the count does not
 * match the expected number. The offending data of the error is the counted number.
 */
public abstract class MatchingRecordCountValidator implements PseudonimizationRecordContextValidator {

    /**
     * Default factory, so afterLastRecord can build an error even when
     * setValidationDescriptionFactory is never called.
     */
    private ValidationDescriptionFactory factory = ValidationDescription::new;
    private long expected;
    private long count;
    private int code;
    private String errorMessage;
    private boolean fatal;

    /**
     * @return true if the counted number of records is acceptable.
     */
    protected boolean compareValues(long expected, long actual) {
        // Subclasses override this to accept more than an exact match, for example any count at or
        // above the expected one.
        return expected == actual;
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        count++;
        return null;
    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // The reset lets one instance serve several runs; without it the count of an earlier run
        // would carry over.
        count = 0;
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        if (compareValues(expected, count)) {
            return null;
        }
        // The count goes in as text: with 7 records read and 5 expected, the offending data is
        // "7".
        return factory.create(code, "-", errorMessage, String.valueOf(count), "", fatal, "");
    }

    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory validationDescriptionFactory) {
        this.factory = validationDescriptionFactory;
    }

    public void setExpected(long expected) {
        this.expected = expected;
    }

    public void setCode(int code) {
        this.code = code;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }

    public void setFatal(boolean fatal) {
        this.fatal = fatal;
    }
}
