package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

import org.junit.jupiter.api.Test;

/**
 * The rules by which spelling variants of one person give one pseudonym.
 */
class StandardGeneratorTest {

    private static DefaultPseudonimizationRecordContext person(String bsn, String name, String gender) {
        DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
        pc.setValue("built-in:BSN", bsn);
        pc.setValue("built-in:name", name);
        pc.setValue("built-in:initials", "a.m.");
        pc.setValue("built-in:gender", gender);
        pc.setValue("built-in:dateOfBirth", "19850815");
        return pc;
    }

    @Test
    void bsnOfEightDigitsGetsItsLeadingZero() {
        GeneratorOS1B os1b = new GeneratorOS1B();
        String pseudonym = os1b.generate(person("012345672", "Berg", "2"));

        assertEquals(pseudonym, os1b.generate(person("12345672", "Berg", "2")));
        assertEquals(32, pseudonym.length());
        assertEquals("OS1B" + " ".repeat(28), os1b.generate(person("000000000", "Berg", "2")));
    }

    @Test
    void nameVariantsGiveOnePseudonym() {
        GeneratorOS1N os1n = new GeneratorOS1N();
        String pseudonym = os1n.generate(person("", "van den Berg", "2"));

        assertEquals(pseudonym, os1n.generate(person("", "V.D. BERG", "V")));
        assertEquals(pseudonym, os1n.generate(person("", "Berg, van den", "2")));
        assertNotEquals(pseudonym, os1n.generate(person("", "van den Berg", "1")));
    }
}
