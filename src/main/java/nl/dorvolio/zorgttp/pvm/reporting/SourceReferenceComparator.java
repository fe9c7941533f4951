package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Orders by the text of the source reference; descriptions without one come first.
 */
public class SourceReferenceComparator implements Comparator<ValidationDescription> {
    @Override
    public int compare(ValidationDescription left, ValidationDescription right) {
        // The descriptions themselves must not be null; only their source references may be.
        return Comparator.nullsFirst(Comparator.<String>naturalOrder()).compare(left.getSourceRef(), right.getSourceRef());
    }
}
