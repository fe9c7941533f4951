/*
 * Stand-in for the ZorgTTP pseudonym library's direct field selector, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.impl;

import nl.dorvolio.zorgttp.pvm.xml.PseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.FieldSelector;

/**
 * Selects the field with a fixed label, whatever the record holds.
 */
public class DirectFieldLabelSelector implements FieldSelector {
    private final String label;

    public DirectFieldLabelSelector(String label) {
        this.label = label;
    }

    @Override
    public String getField(PseudonimizationRecordContext pseudonimizationRecordContext) {
        return this.label;
    }

    public String getLabel() {
        return this.label;
    }
}
