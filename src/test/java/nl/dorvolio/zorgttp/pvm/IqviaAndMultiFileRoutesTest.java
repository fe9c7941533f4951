/*
 * Runs the privacy-inspection route and the multi-file routes on their examples. The first two
 * tests check that a patient number leaked into free text is masked, and that a fatal run still
 * sends a failure report with the offending values taken out. The others check which zips land in
 * the inbox's demo folder, comparing names as sets so order does not matter.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * The routes iqvia (privacy inspection, failure report), multi-csv and multi-list on their
 * examples.
 */
class IqviaAndMultiFileRoutesTest extends RouteTestSupport {

    private Set<String> zipsSent() {
        // File.list gives null when the folder is missing, and Set.of then throws, so a run that
        // sent nothing fails here.
        return Set.of(inbox.toPath().resolve("demo").toFile().list());
    }

    @Test
    void leakedPatientNumberIsBlankedAndNoFailureReportSent() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/iqvia.xml", new File("examples/iqvia/iqvia_levering_2026-12.xml")));

        String data = sent("iqvia_levering_2026-12.zip").get("data.xml");
        // The number in the remark is replaced by nine # signs and the original text must be gone.
        assertTrue(data.contains("<Opmerking>zie dossier ######### voor de dosering</Opmerking>"), data);
        assertFalse(data.contains("MRN550031"), data);
        assertFalse(data.contains("client_side_failure"), data);
    }

    @Test
    void fatalDeliverySendsTheSanitisedReport() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
                run("classpath:routes/iqvia.xml", new File("examples/iqvia/iqvia_levering_fataal.xml")));

        assertTrue(report("iqvia_levering_fataal.xml").contains("<OffendingData>1112X2333</OffendingData>"));
        String data = sent("iqvia_levering_fataal.zip").get("data.xml");
        assertTrue(data.contains("inputType=\"client_side_failure\""), data);
        // The failure report is carried in the sent data, with codes and counts but without
        // OffendingData, its value or an XML declaration of its own.
        assertTrue(data.contains("<report location=\""), data);
        assertTrue(data.contains("<Code occurrences=\"1\" code=\"102\" fatal=\"true\">"), data);
        assertFalse(data.contains("OffendingData"), data);
        assertFalse(data.contains("1112X2333"), data);
        assertFalse(data.contains("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone"), data);
    }

    @Test
    void controlFileBatchSendsEachListedFileAndItself() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/multi-csv.xml", new File("examples/multi/chimiok_2026-12.csv")));

        // Three zips: one for each file the control file lists and one for the control file
        // itself.
        assertEquals(Set.of("chimio_patient_2026-12.zip", "chimio_behandeling_2026-12.zip", "chimiok_2026-12.zip"), zipsSent());
        assertTrue(sent("chimiok_2026-12.zip").get("data.xml")
                .contains("<Bestand>levering/chimio_patient_2026-12.xml</Bestand>"));
    }

    @Test
    void batchStopsAtAListedFileThatIsMissing() throws IOException {
        Path control = dir.resolve("ok.csv");
        // A header line and two quoted names, the first of which does not exist; the second is
        // copied in.
        Files.writeString(control, "\"filename\"\n\"chimio_patient_weg.xml\"\n\"levering.xml\"\n");
        Files.copy(Path.of("examples/multi/levering/chimio_behandeling_2026-12.xml"), dir.resolve("levering.xml"));

        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run("classpath:routes/multi-csv.xml", control.toFile()));
        // The missing file is listed first, so the batch stops before any zip is sent.
        assertFalse(inbox.exists());
    }

    @Test
    void listFileRunsEachListedFile() {
        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/multi-list.xml", new File("examples/multi/pvm_levering_2026-12.lst")));
        assertEquals(Set.of("chimio_patient_2026-12.zip", "chimio_behandeling_2026-12.zip"), zipsSent());
    }

    @Test
    void folderRunsEachFile() {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/multi-list.xml", new File("examples/multi/levering")));
        assertEquals(Set.of("chimio_patient_2026-12.zip", "chimio_behandeling_2026-12.zip"), zipsSent());
    }
}
