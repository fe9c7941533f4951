package nl.dorvolio.zorgttp.pvm.reporting;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;

/**
 * Orders by the first number in the source reference (the line or record number); descriptions
 * without a number come last, in the order of their source reference.
 */
public class LineNumberComparator implements Comparator<ValidationDescription> {
    /**
     * 18 digits always fit in a long, so Long.valueOf cannot overflow; a longer run yields its
     * first 18 digits.
     */
    private static final Pattern NUMBER = Pattern.compile("\\d{1,18}");
    private final Comparator<ValidationDescription> bySourceRef = new SourceReferenceComparator();

    @Override
    public int compare(ValidationDescription left, ValidationDescription right) {
        Long l = lineNumber(left.getSourceRef());
        Long r = lineNumber(right.getSourceRef());
        // Example: "regel 12" sorts before "regel 120", and a reference without a digit after
        // both.
        int c = Comparator.nullsLast(Comparator.<Long>naturalOrder()).compare(l, r);
        // Equal numbers, or both missing, fall back to the source reference itself.
        return c != 0 ? c : bySourceRef.compare(left, right);
    }

    private static Long lineNumber(String sourceRef) {
        if (sourceRef == null) {
            return null;
        }
        Matcher m = NUMBER.matcher(sourceRef);
        return m.find() ? Long.valueOf(m.group()) : null;
    }
}
