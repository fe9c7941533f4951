/*
 * Builds records with the person helper and checks which differences change a pseudonym. A BSN of
 * only zeros gives the blank OS1B value. Spelling variants of one name give one OS1N pseudonym,
 * while another gender gives another. GeneratorBSNPlus trims before it pads. A GenericGenerator
 * over MediqHashField changes with the birth date and gives null for an empty record.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;

import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.mediq.MediqHashField;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;

import org.junit.jupiter.api.Test;

/**
 * The rules by which spelling variants of one person give one pseudonym.
 */
class StandardGeneratorTest {

    /**
     * Initials and birth date are fixed, so only BSN, name and gender vary between the records a
     * test compares.
     */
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
    void bsnOfZerosGivesBlankPseudonym() {
        // The blank value is the four-character prefix followed by 28 spaces.
        assertEquals("OS1B" + " ".repeat(28), new GeneratorOS1B().generate(person("000000000", "Berg", "2")));
    }

    @Test
    void nameVariantsGiveOnePseudonym() {
        GeneratorOS1N os1n = new GeneratorOS1N();
        String pseudonym = os1n.generate(person("", "van den Berg", "2"));

        // Upper case, the abbreviation V.D. and gender V all give the same value as the plain name
        // with gender 2.
        assertEquals(pseudonym, os1n.generate(person("", "V.D. BERG", "V")));
        // The inverted form, with the prefix words after a comma, matches too.
        assertEquals(pseudonym, os1n.generate(person("", "Berg, van den", "2")));
        // Changing only the gender from 2 to 1 changes the result.
        assertNotEquals(pseudonym, os1n.generate(person("", "van den Berg", "1")));
    }

    @Test
    void bsnPlusTrimsTheBsnBeforePadding() throws Exception {
        GeneratorBSNPlus bsnPlus = new GeneratorBSNPlus();
        // afterPropertiesSet runs before the first generate.
        bsnPlus.afterPropertiesSet();

        // Padded before trimming, " 11222333" would stay without its leading zero.
        assertEquals(bsnPlus.generate(person("011222333", "Berg", "2")), bsnPlus.generate(person(" 11222333", "Berg", "2")));
    }

    @Test
    void genericFieldGeneratorSkipsMissingFields() {
        // Prefix MQ and type H; the labels are set on the next line.
        GenericGenerator mediq = GenericGenerator.of("MQ", "H");
        mediq.setLabels(List.of(new MediqHashField()));
        String pseudonym = mediq.generate(person("011222333", "Berg", "2"));
        DefaultPseudonimizationRecordContext otherBirthdate = person("011222333", "Berg", "2");
        otherBirthdate.setValue("built-in:dateOfBirth", "19850816");

        assertNotEquals(pseudonym, mediq.generate(otherBirthdate));
        // With no field present the result is null, not a blank value.
        assertNull(mediq.generate(new DefaultPseudonimizationRecordContext()));
    }
}
