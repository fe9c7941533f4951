/*
 * Orders validation descriptions by ascending error code and, when per-line comparison is enabled,
 * breaks ties between equal codes by line number using a LineNumberComparator.
 */
package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

public class ErrorCodeComparator implements Comparator<ValidationDescription> {
    private boolean comparePerLine;
    private LineNumberComparator lineComparator = new LineNumberComparator();

    public ErrorCodeComparator(boolean comparePerLine) {
        this.comparePerLine = comparePerLine;
    }

    @Override
    public int compare(final ValidationDescription left, final ValidationDescription right) {
        // Codes 3 and 7 give -4, so 3 sorts first.
        int codeCompare = left.getCode() - right.getCode();
        if (comparePerLine && codeCompare == 0) {
            return lineComparator.compare(left, right);
        }
        return codeCompare;
    }

}
