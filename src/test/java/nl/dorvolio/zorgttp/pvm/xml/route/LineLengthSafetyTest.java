/*
 * Builds line formats from a list of field lengths and checks which lines MinMaxLineLengthSafety
 * passes on. It also checks how OptionalLineLengthSafetyCheckFactory chooses between a check that
 * lets a too-short line through, null, and a check that rejects it.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

import org.junit.jupiter.api.Test;

/**
 * Which lines the line-length safeties let through to the fixed-position reader.
 */
class LineLengthSafetyTest {

    /**
     * Fields are named f0, f1 and so on, in the order of the lengths given.
     */
    private static LineFormatSpecifier format(int... lengths) {
        LineFormatSpecifier format = new LineFormatSpecifier();
        format.setFields(new ArrayList<>());
        for (int length : lengths) {
            format.getFields().add(new FixedLengthField("f" + format.getFields().size(), length));
        }
        return format;
    }

    @Test
    void minMaxSafetyWantsTheFormatsLength() {
        LineLengthSafety safety = new MinMaxLineLengthSafety();
        LineFormatSpecifier fixed = format(3, 2);

        // Fields of 3 and 2 make 5, so exactly five characters pass and four or six fail.
        assertTrue(safety.isSafeToParse(fixed, "abcde"));
        assertFalse(safety.isSafeToParse(fixed, "abcd"));
        assertFalse(safety.isSafeToParse(fixed, "abcdef"));
        // Five spaces have the right length yet still fail.
        assertFalse(safety.isSafeToParse(fixed, "     "));
        // A field of length -1 takes the rest of the line: no maximum, the minimum stops before it.
        LineFormatSpecifier open = format(3, -1, 4);
        // The minimum is 3, the field before the open one, so a 203-character line passes.
        assertTrue(safety.isSafeToParse(open, "abc" + "x".repeat(200)));
        assertFalse(safety.isSafeToParse(open, "ab"));
    }

    @Test
    void optionalFactoryChecksOnlyWhenAsked() {
        OptionalLineLengthSafetyCheckFactory factory = new OptionalLineLengthSafetyCheckFactory();
        LineFormatSpecifier fixed = format(3, 2);

        // By default newInstance gives a check that lets a one-character line through.
        assertTrue(factory.newInstance().isSafeToParse(fixed, "a"));
        factory.setNullOtherwise(true);
        // With nullOtherwise set and checking off, there is no check at all.
        assertNull(factory.newInstance());
        factory.setChecking(true);
        // Once checking is on, the same short line fails.
        assertFalse(factory.newInstance().isSafeToParse(fixed, "a"));
    }
}
