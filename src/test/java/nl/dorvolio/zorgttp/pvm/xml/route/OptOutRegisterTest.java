/*
 * Writes opt-out registers into a temporary directory and asks each one through
 * createQuery(...).optOut(). NivelCSVOptOutRegister is tried without a header row, with a missing
 * file, and with 12000 rows so that the chunked search is used. ThresholdOptOutRegister reads the
 * file selected in a WizardState through its input factory and counts each key of the praktijk
 * label. It opts out records whose key's count is below the threshold. Selecting another file
 * starts the counts anew.
 */
package nl.dorvolio.zorgttp.pvm.xml.route;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.dorvolio.zorgttp.pvm.gui.WizardState;
import nl.dorvolio.zorgttp.pvm.xml.route.OptOutValidator.OptOutRegister;
import nl.dorvolio.zorgttp.pvm.xml.route.nivel.NivelCSVOptOutRegister;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultPseudonimizationRecordContext;
import nl.dorvolio.zorgttp.pvm.xml.std.FileZorgTTPXMLInputFactory;
import nl.dorvolio.zorgttp.pvm.xml.std.ThresholdOptOutRegister;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * How the opt-out registers match a record: the Nivel CSV register, small or searched in chunks,
 * and the threshold register per input file.
 */
class OptOutRegisterTest {

    /**
     * A fresh temporary directory per test, so the register files of different tests never mix.
     */
    @TempDir
    Path dir;

    private static DefaultPseudonimizationRecordContext record(String label, String value) {
        DefaultPseudonimizationRecordContext pc = new DefaultPseudonimizationRecordContext();
        pc.setValue(label, value);
        return pc;
    }

    /**
     * Each record gets its own query from the register, and that query's optOut answer is the
     * result.
     */
    private static boolean optOut(OptOutRegister register, DefaultPseudonimizationRecordContext pc) {
        return register.createQuery(pc).optOut();
    }

    /**
     * Writes the CSV text as register.csv and points a new register at it.
     */
    private NivelCSVOptOutRegister nivel(String csv) throws IOException {
        Path file = dir.resolve("register.csv");
        Files.writeString(file, csv);
        NivelCSVOptOutRegister register = new NivelCSVOptOutRegister();
        register.setPath(file.toString());
        return register;
    }

    @Test
    void nivelRegisterWithoutHeaderOrFile() throws IOException {
        // Without a header row the first row is a patient too.
        NivelCSVOptOutRegister register = nivel("P-1;123456782;\nP-2;111222333;\n");
        // The BSN is read from the second column of the first row.
        assertTrue(optOut(register, record("built-in:BSN", "123456782")));
        // A BSN in no row is not opted out.
        assertFalse(optOut(register, record("built-in:BSN", "087654321")));

        NivelCSVOptOutRegister missing = new NivelCSVOptOutRegister();
        missing.setPath(dir.resolve("geen.csv").toString());
        // A register whose file does not exist opts no one out rather than failing.
        assertFalse(optOut(missing, record("built-in:BSN", "123456782")));
    }

    @Test
    void largeNivelRegisterIsSearchedInChunks() throws IOException {
        // A header row, then 12000 rows whose BSN is 100000000 plus the row index.
        StringBuilder csv = new StringBuilder("patientnummer;BSN;AGB praktijk\n");
        for (int i = 0; i < 12000; i++) {
            csv.append("P-").append(i).append(';').append(100000000 + i).append(";\n");
        }
        NivelCSVOptOutRegister register = nivel(csv.toString());

        // 100011999 is the last row, so a match there shows the search reaches past the first
        // chunks.
        assertTrue(optOut(register, record("built-in:BSN", "100011999")));
        assertFalse(optOut(register, record("built-in:BSN", "200000000")));
    }

    @Test
    void thresholdCountsPerCaseSensitiveKeyAndFile() throws IOException {
        ThresholdOptOutRegister register = new ThresholdOptOutRegister();
        register.setInputFactory(new FileZorgTTPXMLInputFactory());
        register.setLabel("praktijk");
        register.setQuantity("aantal");
        register.setThreshold(3);
        WizardState state = new WizardState();
        // The register reads whichever file is currently selected in this WizardState.
        register.setWizardState(state);

        // een.xml holds A with 2, a with 2 and B with 5.
        state.setSelectedFile(delivery("een.xml", "A", 2, "a", 2, "B", 5));
        // A and a each count 2, below the threshold of 3, so both opt out; counted together they
        // would reach 4.
        assertTrue(optOut(register, record("praktijk", "A")));
        assertTrue(optOut(register, record("praktijk", "a")));
        // B with 5 reaches the threshold.
        assertFalse(optOut(register, record("praktijk", "B")));
        // A record that carries A under another label is not matched.
        assertFalse(optOut(register, record("anders", "A")));

        // A new file is counted anew.
        state.setSelectedFile(delivery("twee.xml", "A", 4, "B", 1));
        // In twee.xml A counts 4 and is no longer opted out, while B with 1 is.
        assertFalse(optOut(register, record("praktijk", "A")));
        assertTrue(optOut(register, record("praktijk", "B")));
    }

    /**
     * Each key and count pair becomes a Record whose praktijk sourceValue has the key as text and
     * the count in its aantal attribute, with a small Data part. All records sit in one ZorgTTP
     * PVM document.
     */
    private java.io.File delivery(String name, Object... keysAndCounts) throws IOException {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < keysAndCounts.length; i += 2) {
            records.append("<Record><sourceValue label=\"praktijk\" aantal=\"").append(keysAndCounts[i + 1]).append("\">")
                    .append(keysAndCounts[i]).append("</sourceValue><Data><X>1</X></Data></Record>");
        }
        Path file = dir.resolve(name);
        Files.writeString(file, "<ZorgTTP><PVM>" + records + "</PVM></ZorgTTP>");
        return file.toFile();
    }
}
