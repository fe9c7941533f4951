package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.impl;

import java.util.ArrayList;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.justifiers.Justifier;

/**
 * One field of a generic generator: the value under its label, passed through its manipulators
 * in list order.
 */
public class GenericField {
    private String label;
    private List<Justifier> manipulators = new ArrayList<>();

    /**
     * @param pseudonimizationRecordContext the record.
     * @return the label under which the record holds this field's value.
     */
    public String getName(PseudonimizationRecordContext pseudonimizationRecordContext) {
        // The record is not used, so every record gives the same label.
        return this.label;
    }

    /**
     * @param pseudonimizationRecordContext the record.
     * @return the value of the field, justified by each manipulator in turn.
     */
    public String getValue(PseudonimizationRecordContext pseudonimizationRecordContext) {
        String value = pseudonimizationRecordContext.getValue(getName(pseudonimizationRecordContext));
        // Each manipulator gets the previous one's output, so order matters. An empty list returns
        // the record value unchanged.
        for (Justifier manipulator : this.manipulators) {
            value = manipulator.justify(value);
        }
        return value;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setManipulators(List<Justifier> manipulators) {
        this.manipulators = manipulators;
    }
}
