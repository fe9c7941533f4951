/*
 * Checks the DIS generators on records from the line helper. OS1B pads the BSN with zeros so
 * eight- and nine-digit forms agree, and a field comparison that rejects the record suppresses it.
 * OS1C combines postcode, gender and birth date and ignores postcode case. It goes blank without a
 * postcode, or null once the ZORGTTP type is disabled on the record. NGGV uses the name, the first
 * initial and the gender code, and goes blank when the initials are only spaces.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms.dis;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.zorgttp.pseudonym.hash.impl.DirectFieldLabelSelector;

import org.junit.jupiter.api.Test;

/**
 * The rules of the DIS pseudonyms: which values they are made of, and when they stay blank.
 */
class DisGeneratorsTest {
    /**
     * The 28 spaces that follow the four-character prefix in a blank pseudonym.
     */
    private static final String BLANK = " ".repeat(28);

    private static DefaultPseudonimizationRecordContext line(String bsn, String name, String initials, String gender, String postcode) {
        DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
        pc.setValue("built-in:BSN", bsn);
        pc.setValue("built-in:name", name);
        pc.setValue("built-in:initials", initials);
        pc.setValue("built-in:gender", gender);
        // Every line has the same birth date, so it never makes two results differ.
        pc.setValue("built-in:dateOfBirth", "19700201");
        pc.setValue("built-in:postalCode", postcode);
        return pc;
    }

    @Test
    void os1bIsTheBsnPaddedWithZeros() {
        DisGeneratorOS1B os1b = new DisGeneratorOS1B();
        String pseudonym = os1b.generate(line("012345672", "Jansen", "J", "1", "1234AB"));

        // "12345672" padded with a leading zero is "012345672", so both give one pseudonym.
        assertEquals(pseudonym, os1b.generate(line("12345672", "Jansen", "J", "1", "1234AB")));
        // A comparison that rejects every record makes generate return null.
        os1b.setFieldCompare(pc -> false);
        assertNull(os1b.generate(line("012345672", "Jansen", "J", "1", "1234AB")));
    }

    @Test
    void os1cIsPostcodeBirthDateAndGender() {
        // The three field labels are given in the order postcode, gender, birth date.
        DisGeneratorOS1C os1c = new DisGeneratorOS1C("built-in:postalCode", "built-in:gender", "built-in:dateOfBirth");
        os1c.setType("C");

        // Postcode 1234ab and 1234AB give one value.
        assertEquals(os1c.generate(line("", "Jansen", "J", "M", "1234AB")), os1c.generate(line("", "Jansen", "J", "M", "1234ab")));
        DefaultPseudonimizationRecordContext noPostcode = line("", "Jansen", "J", "M", null);
        // A missing postcode still gives the OS1C prefix, followed by blanks.
        assertEquals("OS1C" + BLANK, os1c.generate(noPostcode));
        // Disabling the ZORGTTP type on the record turns that blank into null.
        noPostcode.disablePseudonymType(PseudonymType.ZORGTTP);
        assertNull(os1c.generate(noPostcode));
    }

    @Test
    void nggvTakesTheFirstInitialAndTheGenderCode() {
        DisGeneratorNGGV nggv = new DisGeneratorNGGV();
        nggv.setType("N");
        // Each field label is set before generate.
        nggv.setNameFieldSelector(new DirectFieldLabelSelector("built-in:name"));
        nggv.setBirthDateField("built-in:dateOfBirth");
        nggv.setGenderField("built-in:gender");
        nggv.setInitialsField("built-in:initials");

        String pseudonym = nggv.generate(line("", "Jansen", "J", "1", ""));
        // Surrounding spaces and case in the name, initials after the first, and gender code M
        // against 1 all leave the value unchanged.
        assertEquals(pseudonym, nggv.generate(line("", "  jansen ", "j.p.", "M", "")));
        // Gender V gives another value than gender 1.
        assertNotEquals(pseudonym, nggv.generate(line("", "Jansen", "J", "V", "")));
        // Initials of only spaces give the blank value, with prefix OS1N.
        assertEquals("OS1N" + BLANK, nggv.generate(line("", "Jansen", "   ", "1", "")));
    }
}
