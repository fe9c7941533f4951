/*
 * Tests for PrivacyInspector and ChimioPrivacyInspector that turn XML record strings into StAX
 * event blocks, pass them together through reorderBlocks, and check the XML text written back from
 * the returned blocks. The tests expect an identifier from a record's sourceValue to be replaced
 * by one '#' per character wherever it appears in that record's Data, in text or in attributes,
 * and a privacyViolation sourceValue with counts to be added before Data.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.XMLEventReader;
import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.events.XMLEvent;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The privacy inspectors blank the identifiers that leak into a record's Data.
 */
class PrivacyInspectorTest {

    /**
     * The start- and end-document events are dropped, so each block holds only the record's own
     * elements and several blocks can be written one after another as one fragment.
     */
    private static List<XMLEvent> record(String xml) throws Exception {
        List<XMLEvent> events = new ArrayList<>();
        XMLEventReader reader = XMLInputFactory.newFactory().createXMLEventReader(new StringReader(xml));
        while (reader.hasNext()) {
            XMLEvent e = reader.nextEvent();
            if (!e.isStartDocument() && !e.isEndDocument()) {
                events.add(e);
            }
        }
        return events;
    }

    /**
     * Each string becomes one block, and all blocks go to reorderBlocks in a single call. The
     * result is the returned blocks written in the order the inspector gives them.
     */
    private static String inspect(PrivacyInspector inspector, String... records) throws Exception {
        List<List<XMLEvent>> blocks = new ArrayList<>();
        for (String r : records) {
            blocks.add(record(r));
        }
        StringWriter text = new StringWriter();
        for (List<XMLEvent> block : inspector.reorderBlocks(blocks)) {
            for (XMLEvent e : block) {
                e.writeAsEncodedUnicode(text);
            }
        }
        return text.toString();
    }

    @Test
    void leaksInTextAndAttributesAreBlankedAndCounted() throws Exception {
        String out = inspect(new PrivacyInspector(),
                "<Record><sourceValue label=\"mrn\">MRN12345</sourceValue><Data><A>zie MRN12345</A><B ref=\"xMRN12345\"/></Data></Record>",
                "<Record><sourceValue label=\"mrn\">1234</sourceValue><Data><A>nr 1234</A></Data></Record>");

        assertTrue(out.contains("<A>zie ########</A>"), out);
        assertTrue(out.contains("ref=\"x########\""), out);
        // The first record had two hits, one in text and one in an attribute, so the test expects
        // the counts 2/2/0.
        assertTrue(out.contains("<sourceValue label=\"privacyViolation\">2/2/0</sourceValue><Data>"), out);
        // The test expects the four-character value 1234 of the second record to be left as
        // written.
        assertTrue(out.contains("<A>nr 1234</A>"), out);
        assertFalse(out.contains("Data><A>zie MRN"), out);
    }

    @Test
    void recordWhoseInspectionFailsIsNotPassedOn() {
        PrivacyInspector inspector = new PrivacyInspector();
        // With an empty blanking symbol the test expects inspection to throw, so no record comes
        // out.
        inspector.setBlankingSymbol("");

        assertThrows(RuntimeException.class, () -> inspect(inspector,
                "<Record><sourceValue label=\"mrn\">MRN550031</sourceValue><Data><A>zie MRN550031</A></Data></Record>"));
    }

    @Test
    void chimioInspectorFindsThePatientNumberInThePatientFile(@TempDir Path dir) throws Exception {
        Path patients = dir.resolve("patient.csv");
        // Semicolon-separated and quoted, with a header line; it maps pat_id P7 to pat_ipp
        // IPP99887.
        Files.writeString(patients, "\"pat_id\";\"pat_ipp\"\n\"P7\";\"IPP99887\"\n");
        ChimioPrivacyInspector inspector = new ChimioPrivacyInspector();
        inspector.setPathToPatientFile(patients.toString());

        String out = inspect(inspector,
                "<Record><sourceValue label=\"hash_0\">P7</sourceValue><Data><A>IPP99887</A></Data></Record>",
                "<Record><sourceValue label=\"hash_0\">P8</sourceValue><Data><A>IPP99887</A></Data></Record>");

        // P7 is in the patient file, so its IPP is blanked with eight '#' characters. The marker
        // with 1/1/0 is expected right after the hash_0 sourceValue.
        assertTrue(out.contains("P7</sourceValue><sourceValue label=\"privacyViolation\">1/1/0</sourceValue><Data><A>########</A>"), out);
        // P8 is not in the file, so the same IPP stays unchanged and no marker is added.
        assertTrue(out.contains("P8</sourceValue><Data><A>IPP99887</A>"), out);
    }
}
