/*
 * Passes only when the record count is nonzero; the expected count cannot be configured, because
 * setExpected always throws.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

//interface=xml, doc-item=no-records
public class NoRecordsValidator extends MatchingRecordCountValidator {

    @Override
    protected boolean compareValues(long expected, long actual) {
        return actual != 0;
    }

    @Override
    public void setExpected(long expected){
        throw new IllegalArgumentException("More than zero records expected.");
    }
}
