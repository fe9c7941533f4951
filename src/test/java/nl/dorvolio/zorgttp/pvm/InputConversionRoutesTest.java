/*
 * Runs the parquet, zip, singlefile and folder routes on their examples and checks what is sent.
 * runExample bundles the common path for the parquet and zip examples: expect EXIT_CODE_OK,
 * compare the pseudonym lines with OS1B_LINES as a set, and return the sent zip's entries for the
 * test's own check. The zip cases without exactly one target build their archives in the test
 * folder with zip.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;

/**
 * Runs the input conversion routes parquet, zip, singlefile and folder on their examples.
 */
class InputConversionRoutesTest extends RouteTestSupport {
    /** The OS1B pseudonyms of the parquet and zip examples: the same BSNs, one of them empty. */
    private static final Set<String> OS1B_LINES = Set.of(";OS1BFF359CE6A9D8B5841D22BCC801FF;",
            ";OS1BC4A93CD8D7309DC0B8C2EF37F8F7;", ";OS1B" + " ".repeat(28) + ";");

    /** Runs the route on the example, checks the pseudonym lines, and gives the sent zip. */
    private Map<String, String> runExample(String route, String example, String zipName) throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/" + route, new File("examples/" + example)));
        assertEquals(OS1B_LINES, pseudonymLines(zipName));
        return sent(zipName);
    }

    @Test
    void parquetRowsBecomeRecords() throws IOException {
        // The header entry is named after the input file with .pvm.txt added.
        String header = runExample("parquet.xml", "parquet/levering-parquet.parquet", "levering-parquet.zip")
                .get("levering-parquet.parquet.pvm.txt");
        assertTrue(header.contains("record 2: 101 BSN"), header);
    }

    @Test
    void zipTargetFileIsProcessed() throws IOException {
        String output = runExample("zip.xml", "zip/levering-zip.zip", "levering-zip.zip").get("data.xml");
        assertTrue(output.contains("<Diagnose>I21</Diagnose>"), output);
    }

    @Test
    void zipWithoutOneTargetSendsNothing() throws IOException {
        // One zip without an xml entry and one with two both end in a technical error.
        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run("classpath:routes/zip.xml", zip("geen.zip", "leesmij.txt")));
        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run("classpath:routes/zip.xml", zip("twee.zip", "a.xml", "b.xml")));
        assertFalse(inbox.exists());
    }

    private File zip(String name, String... entries) throws IOException {
        File file = dir.resolve(name).toFile();
        // Closing the stream in try-with-resources writes the zip's central directory; without it
        // the file could not be read as a zip.
        try (ZipOutputStream out = new ZipOutputStream(Files.newOutputStream(file.toPath()))) {
            for (String entry : entries) {
                out.putNextEntry(new ZipEntry(entry));
                // Every entry gets the same small document, so only the entry names differ.
                out.write("<ZorgTTP><PVM></PVM></ZorgTTP>".getBytes());
            }
        }
        return file;
    }

    @Test
    void singleFileBlocksDecodeToInput() throws IOException {
        File input = new File("examples/singlefile/verwijsbrief.pdf");

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/singlefile.xml", input));

        String output = sent("verwijsbrief.zip").get("data.xml");
        assertTrue(output.contains("<Header content=\"singlefile\">"), output);
        ByteArrayOutputStream decoded = new ByteArrayOutputStream();
        Matcher blocks = Pattern.compile("<block>([^<]*)</block>").matcher(output);
        int count = 0;
        for (; blocks.find(); count++) {
            // The MIME decoder skips line breaks inside a block, so wrapped base64 decodes as one
            // value.
            decoded.writeBytes(Base64.getMimeDecoder().decode(blocks.group(1)));
        }
        assertEquals(3, count);
        // The three decoded blocks joined in order must equal the PDF byte for byte, so the split
        // lost and reordered nothing.
        assertArrayEquals(Files.readAllBytes(input.toPath()), decoded.toByteArray());
    }

    @Test
    void folderFilesAreMergedLargestFirst() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/folder.xml", new File("examples/folder")));

        Map<String, String> zip = sent("folder.zip");
        String output = zip.get("data.xml");
        // patienten.xml, then levering.parquet, then opnames.xml; each file's records keep together.
        assertTrue(output.lastIndexOf("<Diagnose>") < output.indexOf("<pid")
                && output.lastIndexOf("<pid") < output.indexOf("<Opnamedatum>"), output);
        assertTrue(output.contains("<Onderdeel>opnames</Onderdeel>"), output);
        // The merged delivery has one pseudonym file of eight lines.
        assertEquals(8, zip.get("pseudonyms.pvg").lines().count());
    }
}
