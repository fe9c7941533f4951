package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.i18n.Translator;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.Restriction;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.RestrictionOperation;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.UserRestrictionConfiguration;
import nl.dorvolio.zorgttp.pvm.xml.route.rve.restrictionops.UserRestrictionConfigurationException;
import nl.dorvolio.zorgttp.xml.XMLFactoryCache;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The data-minimisation configuration: its lines, the destinations each rule blanks, and the
 * errors it reports.
 */
class RestrictionConfigurationTest {
    /**
     * Both loadCSV and restrictionsFor take these abbreviations, and restrictedFor maps over them
     * in this order, so its result lists read as DEMO, OZ, NZA.
     */
    static final List<String> ABBREVIATIONS = List.of("DEMO", "OZ", "NZA");

    @TempDir
    Path dir;

    static UserRestrictionConfiguration load(String rules) throws IOException {
        UserRestrictionConfiguration configuration = new UserRestrictionConfiguration();
        configuration.setTranslator(new Translator());
        configuration.loadCSV(new StringReader("bestandstype;recordsoort;startpositie;lengte;bewerking\n" + rules),
                ABBREVIATIONS, "appdata", "dataminimalisatie.csv");
        return configuration;
    }

    /** A file whose first line names its type at positions 2 to 21. */
    static File file(Path dir, String fileType) throws IOException {
        // Each call writes TYPE.txt, so repeated calls with one type overwrite the same file; the
        // second line is a record of kind 2.
        return Files.writeString(dir.resolve(fileType + ".txt"), "1" + String.format("%-20s", fileType) + "\n2ABC\n").toFile();
    }

    @Test
    void rulesApplyToTheirFileTypeAndDestinations() throws Exception {
        UserRestrictionConfiguration configuration = load("""
                configVersion;7
                RVE;2;10;5;DEMO+OZ+BLANK
                ;2;20;5;oz:keep
                RVE;2;30;1
                RVE;2;40;5;ONBEKEND:BLANK
                ANDER;2;10;5;BLANK
                ;2;20;5;KEEP
                """);
        assertEquals("7", configuration.getVersion());

        List<Restriction> rules = configuration.restrictionsFor(file(dir, "RVE"), ABBREVIATIONS);
        assertEquals(List.of(3L, 4L), rules.stream().map(Restriction::lineNumber).toList());
        // DEMO+OZ+BLANK blanks for DEMO and OZ only, which gives true, true, false.
        assertEquals(List.of(true, true, false), restrictedFor(rules.get(0).operation()));
        // oz:keep gives true, false, true: keep for OZ restricts every other abbreviation, and
        // lower-case oz still matches OZ.
        assertEquals(List.of(true, false, true), restrictedFor(rules.get(1).operation()));
        assertEquals(List.of(7L), configuration.restrictionsFor(file(dir, "ANDER"), ABBREVIATIONS).stream().map(Restriction::lineNumber).toList());
        assertFalse(configuration.isUnrestricted(file(dir, "RVE"), List.of("NZA")));
        // OVERIG has no rules at all, so it is unrestricted for every destination.
        assertTrue(configuration.isUnrestricted(file(dir, "OVERIG"), ABBREVIATIONS));
    }

    private static List<Boolean> restrictedFor(RestrictionOperation operation) {
        return ABBREVIATIONS.stream().map(operation::restrictedFor).toList();
    }

    @Test
    void faultyLinesAreReportedWithTheirLineNumbers() {
        UserRestrictionConfigurationException e = assertThrows(UserRestrictionConfigurationException.class, () -> load("""
                RVE;2;10;5;DEMO:BLANK
                RVE;2;12;5;OZ:BLANK
                RVE;2;0;0;OZ:BLANK
                RVE;2;30;5;DEMO:BLANK
                RVE;2;30;2;OZ:BLANK
                """));
        String message = e.getMessage();
        assertTrue(message.contains("Fout bij het valideren van de configuratie voor dataminimalisatie."), message);
        assertTrue(message.contains("\nDe blank/keep-operatie op regel 2 overlapt (deels) met regel 3.\n"), message);
        assertTrue(message.contains("\nEr is geen aantal posities ingesteld voor de blank/keep-operatie op regel 4.\n"
                + "Er is geen startpositie ingesteld voor de blank/keep-operatie op regel 4.\n"), message);
        assertTrue(message.contains("\nOp regel 6 begint de blank/keep-operatie op dezelfde plek als regel 5.\n"), message);
        assertTrue(message.endsWith("\nDe blank/keep-operatie op regel 5 overlapt (deels) met regel 6."), message);
    }

    @Test
    void aMissingConfigurationStopsTheRunUnlessIgnored() throws Exception {
        // The app-data directory is the empty temp directory, so dataminimalisatie.csv is absent;
        // the configuration is never loaded and the destination list is empty.
        RestrictedPayloadFixedPositionInputFactory factory = new RestrictedPayloadFixedPositionInputFactory();
        PropertiesUtil propertiesUtil = new PropertiesUtil();
        propertiesUtil.setAppDataDir(dir.toString());
        factory.setPropertiesUtil(propertiesUtil);
        factory.setRestrictionConfiguration(new UserRestrictionConfiguration());
        factory.setDestinationsProvider(List::of);
        // This reader is built once, so assertSame can show that the alternate factory's own
        // reader is what the ignoring run returns.
        XMLEventReader unrestricted = XMLFactoryCache.getXMLInputFactory().createXMLEventReader(new StringReader("<ZorgTTP/>"));
        factory.setAlternateInputFactory((input, tracker) -> unrestricted);
        File input = file(dir, "RVE");

        // The message names both the CSV file and the directory that was searched.
        FileNotFoundException e = assertThrows(FileNotFoundException.class, () -> factory.createXMLEventReader(input, null));
        assertEquals("Could not find (or read) 'dataminimalisatie.csv' in directory '" + dir + "'", e.getMessage());
        factory.setIgnoreMissingUserConfiguration(true);
        assertSame(unrestricted, factory.createXMLEventReader(input, null));
    }
}
