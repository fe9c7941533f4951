/*
 * Reads a ChimioOk control CSV with ChimiOkFileListFactory.readFileList and checks which rows
 * become files and in what order. Patient files come first in row order, then the other named
 * files, then the control file itself unless a row already names it. Empty, absolute and
 * parent-escaping names are dropped. A control file with no data rows, or one that does not exist,
 * gives a TechErrorException.
 */
package nl.welmeno.zorgttp.pvm.xml.route.iqvia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.TechErrorException;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A ChimioOk control file: which rows name a file, and in which order the files are run.
 */
class ControlFileTest {

    @TempDir
    Path dir;

    /**
     * The control file is ok.csv in the temp directory, read with separator ";", quote '"' and a
     * header row. Results are made relative to that directory so they can be compared as plain
     * names.
     */
    private List<String> batch(String csv) throws Exception {
        Path control = dir.resolve("ok.csv");
        Files.writeString(control, csv);
        return new ChimiOkFileListFactory().readFileList(control.toFile(), "UTF-8", ";", "\"", true)
                .stream().map(f -> dir.relativize(f.toPath()).toString()).toList();
    }

    @Test
    void patientFilesFirstControlFileLastUnusableRowsDropped() throws Exception {
        // None of the listed files exists, so the result comes from the rows alone. The empty
        // name, /etc/hosts and ../buiten.csv are dropped, and the subdirectory path
        // d/e_patient_2.csv is kept.
        assertEquals(List.of("b_patient_1.csv", "d/e_patient_2.csv", "a_behandeling.csv", "c_lab.csv", "ok.csv"),
                batch("\"filename\";\"aantal\"\n\"a_behandeling.csv\";\"1\"\n\"\";\"0\"\n\"b_patient_1.csv\";\"1\"\n"
                        + "\"/etc/hosts\";\"0\"\n\"../buiten.csv\";\"0\"\n\"c_lab.csv\";\"1\"\n\"d/e_patient_2.csv\";\"1\"\n"));
    }

    @Test
    void listedControlFileIsNotAddedAgain() throws Exception {
        // Listed as a row, ok.csv keeps its place among the non-patient files and is not added
        // again at the end.
        assertEquals(List.of("b_patient_1.csv", "ok.csv", "a_lab.csv"),
                batch("\"filename\"\n\"ok.csv\"\n\"a_lab.csv\"\n\"b_patient_1.csv\"\n"));
    }

    @Test
    void controlFileWithoutRowsIsRefused() {
        // A header row alone counts as no rows, and a missing control file fails the same way.
        assertThrows(TechErrorException.class, () -> batch("\"filename\"\n"));
        assertThrows(TechErrorException.class, () -> new ChimiOkFileListFactory()
                .readFileList(new File(dir.toFile(), "weg.csv"), "UTF-8", ";", "\"", true));
    }
}
