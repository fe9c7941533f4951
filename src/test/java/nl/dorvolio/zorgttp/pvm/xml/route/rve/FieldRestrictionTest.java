package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;
import nl.dorvolio.zorgttp.pvm.xml.route.MaskingFixedLengthField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Which positions of a line go to which vault, or are blanked, for the destinations of a run.
 */
class FieldRestrictionTest {

    @TempDir
    Path dir;

    @Test
    void eachDestinationSetGetsAVaultAndWhatNoneMaySeeIsBlanked() throws Exception {
        // Three rules on record kind 2: positions 4-6 kept for DEMO, 12-15 kept for OZ, and 20-23
        // blanked.
        FileRestrictionSetup setup = new FileRestrictionSetup(RestrictionConfigurationTest.file(dir, "RVE"), RestrictionConfigurationTest.load("""
                configVersion;3
                RVE;2;4;3;DEMO:KEEP
                RVE;2;12;4;OZ:KEEP
                RVE;2;20;4;BLANK
                """));
        // Maps the abbreviations used in the configuration to the run's destinations.
        Map<String, Destination> abbreviations = Map.of("DEMO", destination("demo"), "OZ", destination("onderzoek"));
        // With rules for RVE, the run is restricted for these two destinations.
        assertFalse(setup.isUnrestricted(() -> List.of(destination("demo"), destination("onderzoek")), abbreviations));

        // There is one vault per keeping rule, keyed from 1 in rule order. The placeholder becomes
        // configuration version 3.
        assertEquals("<Header><V>3</V><Vault key='1'><Access destination='demo'/></Vault>\n"
                + "<Vault key='2'><Access destination='onderzoek'/></Vault></Header>",
                setup.vaultsAsHeader("<Header><V>#RESTRICTION_CONFIG_VERSION#</V></Header>", abbreviations));

        // Soort 1, A 2-9, B 10-13, C 14-19, D 20-23, BSN 24-32: the rule of DEMO splits A, the one
        // of OZ takes the end of B and the start of C as one field, D is blanked.
        setup.constructLineFormatSpecifiers(List.of(line()));
        // Each split names the part before a rule rve-data and lets the part after keep its name.
        // A becomes 2-3 rve-data, 4-6 vault 1 and 7-9 A. B and C become 10-11 rve-data, 12-15
        // vault 2 and 16-19 C.
        assertEquals("Soort:1 rve-data:2 vault:rve-data:1:3* A:3 rve-data:2 vault:rve-data:2:4* C:4 rve-data:4*blank built-in:BSN:9",
                describe(setup.formats.getFirst()));
    }

    @Test
    void aPseudonymFieldCannotBeRestricted() {
        // Position 25 with length 2 lies inside the BSN field. The message gives the field's
        // start, 24, not the position asked for.
        IllegalArgumentException e = assertThrows(IllegalArgumentException.class, () -> new BlankingFieldBuilder(line(), "rve-data", 25, 2));
        assertEquals("Cannot restrict pseudonym field 'built-in:BSN' at position 24", e.getMessage());
    }

    private static LineFormatSpecifier line() {
        LineFormatSpecifier line = new LineFormatSpecifier();
        line.setKey("2");
        FixedLengthField bsn = new FixedLengthField("built-in:BSN", 9);
        // This pseudonym flag marks the field the builder refuses to restrict.
        bsn.setPseudonym(true);
        line.setFields(List.of(new FixedLengthField("Soort", 1, true), new FixedLengthField("A", 8), new FixedLengthField("B", 4),
                new FixedLengthField("C", 6), new FixedLengthField("D", 4), bsn));
        return line;
    }

    /** Tag and length of each field; a masking field is marked *, a blanked one *blank. */
    private static String describe(LineFormatSpecifier line) {
        return line.getFields().stream().map(f -> f.getTag() + ":" + f.getLength()
                + (f instanceof MaskingFixedLengthField ? "*" : "") + (f.isBlank() ? "blank" : "")).collect(Collectors.joining(" "));
    }

    private static Destination destination(String name) {
        Destination destination = new Destination();
        destination.setName(name);
        return destination;
    }
}
