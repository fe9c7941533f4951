/*
 * Carries one labelled value from record to record. Each record context comes from a delegate
 * factory and gets the current value set under the label. The value is reset to the default before
 * the first record. While no value is held, validate takes the label's value from the first record
 * whose type passes apply. From then on the value stays fixed until the next reset. Every
 * validation hook returns null.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContextFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.AbstractConditionalValidator;
import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescriptionFactory;

public class StickyValueRecordContextFactory extends AbstractConditionalValidator
        implements PseudonimizationRecordContextFactory {

    private String label;
    private String defaultValue = null;
    private String value;
    /**
     * Builds a DefaultPseudonimizationRecordContext per call until setDelegateFactory replaces it.
     */
    private PseudonimizationRecordContextFactory recordContextFactory = DefaultPseudonimizationRecordContext::new;

    @Override
    public PseudonimizationRecordContext createRecordContext() {
        return addValue(recordContextFactory.createRecordContext());
    }

    /**
     * A null value leaves the context untouched, so contexts created before any value is captured
     * have no entry for the label.
     */
    public PseudonimizationRecordContext addValue(PseudonimizationRecordContext pc) {
        if (value != null) {
            pc.setValue(label, value);
        }
        return pc;
    }

    @Override
    public ValidationDescription validate(PseudonimizationRecordContext pc) {
        // The null check makes the first captured value stick. Example with default null: matching
        // record 1 lacks the label, record 2 provides "X" and value becomes "X". Record 3
        // providing "Y" still leaves "X". A default or a value from setValue is never overwritten
        // here.
        if (value == null && apply(pc.getType())) {
            if (pc.isValueProvided(label)) {
                value = pc.getValue(label);
            }
        }
        return null;
    }

    /**
     * Ignored, as no method here builds a ValidationDescription.
     */
    @Override
    public void setValidationDescriptionFactory(ValidationDescriptionFactory factory) {

    }

    @Override
    public ValidationDescription beforeFirstRecord() {
        // Each run starts from the default rather than a value captured in an earlier run.
        value = defaultValue;
        return null;
    }

    @Override
    public ValidationDescription afterLastRecord() {
        return null;
    }


    public void setDelegateFactory(PseudonimizationRecordContextFactory recordContextFactory) {
        this.recordContextFactory = recordContextFactory;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setDefaultValue(String defaultValue) {
        this.defaultValue = defaultValue;
    }

    public void setValue(String value) {
        this.value = value;
    }
}
