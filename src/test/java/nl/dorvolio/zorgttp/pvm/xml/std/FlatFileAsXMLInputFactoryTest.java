/*
 * Turns fixed-position text lines into XML events through FlatFileAsXMLInputFactory and reads them
 * back as text. The characters at the key position choose each line's LineFormatSpecifier, and the
 * format's fixed-length fields become child elements of a Record. Header lines are collected into
 * a Header element, and ignored lines are dropped. A key with no format fails the read unless
 * unknown keys are ignored.
 */
package nl.dorvolio.zorgttp.pvm.xml.std;

import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;

import nl.dorvolio.zorgttp.pvm.xml.conversion.FixedLengthField;
import nl.dorvolio.zorgttp.pvm.xml.conversion.LineFormatSpecifier;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Fixed-position lines: the key picks each line's format; header and ignored lines.
 */
class FlatFileAsXMLInputFactoryTest {

    @TempDir
    Path dir;

    /**
     * Seven-character lines: two characters for the first field, then the two-character key, then
     * three for the last field. For example, 12AAxyz gives 12, AA, xyz.
     */
    private static LineFormatSpecifier format(String key, String first, String last) {
        LineFormatSpecifier format = new LineFormatSpecifier();
        format.setKey(key);
        format.setFields(List.of(new FixedLengthField(first, 2), new FixedLengthField("key", 2, true),
                new FixedLengthField(last, 3)));
        return format;
    }

    /** A factory for lines with a two-character key at position 3. */
    private static FlatFileAsXMLInputFactory factory() {
        FlatFileAsXMLInputFactory factory = new FlatFileAsXMLInputFactory();
        factory.setFileType(FlatFileAsXMLInputFactory.FIXED_POSITION_TYPE);
        factory.setKeyPosition(3);
        factory.setKeyLength(2);
        factory.setFormats(List.of(format("AA", "Eerste", "Rest"), format("BB", "Nummer", "Code")));
        return factory;
    }

    /**
     * Each call writes regels.txt again in the temp directory and serialises every event in order,
     * so the string mirrors the event stream.
     */
    private String read(FlatFileAsXMLInputFactory factory, String lines) throws Exception {
        Path file = dir.resolve("regels.txt");
        Files.writeString(file, lines);
        XMLEventReader reader = factory.createXMLEventReader(file.toFile(), null);
        StringWriter out = new StringWriter();
        while (reader.hasNext()) {
            reader.nextEvent().writeAsEncodedUnicode(out);
        }
        return out.toString();
    }

    @Test
    void keyPicksTheFormatOfEachLine() throws Exception {
        FlatFileAsXMLInputFactory factory = factory();
        // A line listed as both header and ignored line is a header line.
        factory.setHeaderLines(new ArrayList<>(List.of("1")));
        factory.setIgnoreLines(new ArrayList<>(List.of("1", "last")));

        String xml = read(factory, "kop\n12AAxyz\n34BBuvw\nslot\n");

        // sourceRef is the 1-based line number in the file, and type is the key that was read.
        assertTrue(xml.contains("<Record sourceRef='2' type='AA'>"), xml);
        assertTrue(xml.contains("<Eerste>12</Eerste>\n<Rest>xyz</Rest>"), xml);
        assertTrue(xml.contains("<Record sourceRef='3' type='BB'>"), xml);
        assertTrue(xml.contains("<Nummer>34</Nummer>\n<Code>uvw</Code>"), xml);
        // The Header element comes after the records, just before the closing PVM tag.
        assertTrue(xml.contains("<Header><Line nr='1'>kop</Line>\n</Header></PVM>"), xml);
        assertTrue(!xml.contains("slot"), xml);
    }

    @Test
    void unknownKeyIsAnErrorUnlessIgnored() throws Exception {
        RuntimeException e = assertThrows(RuntimeException.class, () -> read(factory(), "12AAxyz\n12CCxyz\n"));
        assertTrue(e.getMessage().contains("'CC'"), e.getMessage());

        FlatFileAsXMLInputFactory ignoring = factory();
        ignoring.setIgnoreUnknownKey(true);
        String xml = read(ignoring, "12AAxyz\n12CCxyz\n");
        // When ignored, the line leaves only a comment giving the file name, line number and key.
        assertTrue(xml.contains("<!--Ignored line file 'regels.txt', line 2 - unknown key 'CC'-->"), xml);
    }
}
