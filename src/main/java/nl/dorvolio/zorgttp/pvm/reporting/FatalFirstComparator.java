package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Puts fatal errors before the others; otherwise keeps the order.
 */
public class FatalFirstComparator implements Comparator<ValidationDescription> {
    @Override
    public int compare(ValidationDescription left, ValidationDescription right) {
        // right before left puts true first; equal fatality gives 0, which a stable sort leaves in
        // place.
        return Boolean.compare(right.isFatal(), left.isFatal());
    }
}
