/*
 * Drives whole runs of the pvm-xml, pseudonyms and drm routes through RouteTestSupport.run. Each
 * test builds or picks an input file and runs one route. It then checks the exit code, reads back
 * the zip sent to destination demo through sent or pseudonymLines, and reads the per-input report
 * through report. The PVG server started before each test takes the upload, except in
 * unreachableServerIsUploadingError, which stops it first so the upload fails.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

/**
 * Runs the routes as the program does, against the PVG stand-in.
 */
class PVMRunnerTest extends RouteTestSupport {
    /**
     * Route used for the generated deliveries; the other tests name their routes inline.
     */
    private static final String ROUTE = "classpath:routes/pvm-xml.xml";
    /**
     * One record template with two %s slots, the sourceRef and the BSN; all other fields are the
     * same in every record, so generated records differ only by those two values.
     */
    private static final String RECORD = """
            <Record sourceRef="%s"><BSN>%s</BSN><Birthdate pattern="dd-MM-yyyy">01-02-1970</Birthdate>
            <Name>Jansen</Name><Initials>J</Initials><Gender>1</Gender><Data><Diagnose>J45</Diagnose></Data></Record>
            """;

    /**
     * Writes a delivery into the test's temporary dir with one record per BSN; delivery("x.xml",
     * "a", "", "b") gives records with sourceRef 1, 2 and 3, record 2 having an empty BSN element.
     */
    private File delivery(String name, String... bsns) throws IOException {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < bsns.length; i++) {
            // i + 1 makes sourceRef one-based, which the "record 2" text checked in
            // pseudonymisesAndSendsDelivery relies on.
            records.append(RECORD.formatted(i + 1, bsns[i]));
        }
        Path file = dir.resolve(name);
        Files.writeString(file, "<ZorgTTP><PVM><Header><Bron>test</Bron></Header>" + records + "</PVM></ZorgTTP>");
        return file.toFile();
    }

    @Test
    void pseudonymisesAndSendsDelivery() throws IOException {
        // The empty middle BSN becomes record 2, which must be reported as error 101 while the run
        // still ends OK.
        File input = delivery("levering.xml", "123456782", "", "087654321");

        assertEquals(AppExitCode.EXIT_CODE_OK, run(ROUTE, input));

        Map<String, String> zip = sent("levering.zip");
        String output = zip.get("data.xml");
        assertTrue(output.contains("<DRM>") && output.contains("<Diagnose>J45</Diagnose>"), output);
        // None of the identifying input fields (the BSN element, the surname, the birth year) may
        // survive into data.xml.
        assertFalse(output.contains("BSN") || output.contains("Jansen") || output.contains("1970"), output);
        List<String> lines = zip.get("pseudonyms.pvg").lines().toList();
        assertEquals(3, lines.size());
        // Each line is a single digit, then two pseudonyms, each a 4-character prefix and 28
        // characters; the OS1B part also allows spaces because an empty BSN gives a blank
        // pseudonym.
        assertTrue(lines.stream().allMatch(l -> l.matches("\\d;OS1B[0-9A-F ]{28};OS1N[0-9A-F]{28};")), lines.toString());
        // Exactly one of the three lines has an all-blank OS1B pseudonym, the one for the empty
        // BSN.
        assertEquals(1, lines.stream().filter(l -> l.contains("OS1B" + " ".repeat(28))).count());
        // The warning for record 2 travels inside the zip as a text entry, so a non-fatal error
        // does not stop the send.
        assertTrue(zip.get("levering.xml.pvm.txt").contains("record 2: 101 BSN"), zip.get("levering.xml.pvm.txt"));
    }

    @Test
    void fatalFileNameErrorSendsNothing() throws IOException {
        // Same single record as a good run; only the file name, which contains a space, differs,
        // and that alone yields fatal error 1000.
        File input = delivery("levering 1.xml", "123456782");

        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, run(ROUTE, input));

        // The inbox directory only appears once an upload arrives, so its absence proves nothing
        // was sent.
        assertFalse(inbox.exists());
        assertTrue(report("levering 1.xml").contains("<Error code=\"1000\" fatal=\"true\">"));
    }

    @Test
    void deliveryBreakingOffInsideRecordIsTechnicalError() throws IOException {
        Path input = dir.resolve("kapot.xml");
        // A complete record 1 is followed by a record 2 whose opening tag is never closed, so the
        // XML breaks mid-record; that must end as a technical error, not a validation one.
        Files.writeString(input, "<ZorgTTP><PVM><Header><Bron>test</Bron></Header>"
                + RECORD.formatted(1, "123456782") + "<Record sourceRef=\"2\"<BSN>");

        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run(ROUTE, input.toFile()));
        assertFalse(inbox.exists());
    }

    @Test
    void unreachableServerIsUploadingError() throws IOException {
        // Stopping the server before the run makes only the upload fail; the input itself is
        // valid.
        pvg.stop();

        assertEquals(AppExitCode.EXIT_CODE_UPLOADING_ERR,
                run(ROUTE, delivery("levering.xml", "123456782")));
    }

    @Test
    void makesEveryPseudonymType() throws IOException {
        // A relative path to the checked-in example, so the tests must run from the project root.
        File input = new File("examples/pseudonyms/levering-pseudoniemen.xml");

        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/pseudonyms.xml", input));

        String blank = " ".repeat(28);
        // pseudonymLines drops the leading line number, so the set compares the three records
        // whatever order they were shuffled into. Each entry holds thirteen pseudonyms in a fixed
        // type order. CO1C is the same in all three, and in records 1 and 2 the WA1E part repeats
        // the OS1E hash.
        assertEquals(Set.of(
                ";OS1BC4A93CD8D7309DC0B8C2EF37F8F7;EX1BC4A93CD8D7309DC0B8C2EF37F8F7;OS1NBF1FDCA0FF699A3AAFC857BE2E7C;"
                        + "GR1GB365A2F18130282437CF73610A02;LA1LC7DD9BA33B13946FC8C905269677;OS1E2F268A248DCCACFA073D2DDE571E;"
                        + "PS1EA0A13EB6BBFA12204CFBD16F631D;GG1GA2AD0931D47936FB72B60CA567D2;AP1PF09A9C13D07608731032669DBCE2;"
                        + "MQ1H3D9AA9F40A04BAB0741963061520;IC1HA6565C00A02AC22EBFA47C609A80;CO1CONBEKENDEPATIENTVOORBEELD000;"
                        + "WA1E2F268A248DCCACFA073D2DDE571E;",
                ";OS1B351BA1BFD2A968E06EF5FD845CAF;EX1B351BA1BFD2A968E06EF5FD845CAF;OS1N7BCDDF4CD2D5B2788801DCEBE25F;"
                        + "GR1GAEBA3F9A2A019D98EB412BA5595B;LA1L45C75DBA604B46D49927C4CF5C31;OS1EFBD5FEC498BC2B2856FE03B4146C;"
                        + "PS1EFDED3781202376D87BF0E2111A32;GG1GB81902D316F6B7B0C9E9067D5967;AP1P8110EC0DCFD9BA6322887215DD35;"
                        + "MQ1HE2C6E9775895610E3E2E86884562;IC1H4FAC45329C313FD794F23CB73FA6;CO1CONBEKENDEPATIENTVOORBEELD000;"
                        + "WA1EFBD5FEC498BC2B2856FE03B4146C;",
                // Record 3 has birth date 31-02-2001: blank BSN-plus and GG pseudonyms, so the
                // alternate gives the OS1B one.
                ";OS1BFF359CE6A9D8B5841D22BCC801FF;EX1BFF359CE6A9D8B5841D22BCC801FF;OS1N47AD5FA40617EC45B40C6868FEB1;"
                        + "GR1GF28E202DC409899D9214A3314DF2;LA1L72ED892F101B724D86084E3E88D1;OS1E" + blank + ";"
                        + "PS1EBDAA1B8AFFA27DF3DC58C3E56DAE;GG1G" + blank + ";AP1PF3B33B4D365B79FB529867C994C0;"
                        + "MQ1H4AFA1D5704FA7E74B037E7A2657E;IC1H42FF4199DCDBAB0C6F1148B5EAC2;CO1CONBEKENDEPATIENTVOORBEELD000;"
                        + "WA1BFF359CE6A9D8B5841D22BCC801FF;"),
                pseudonymLines("levering-pseudoniemen.zip"));
        // The run still ends OK although the report holds non-fatal error 1071.
        assertTrue(report("levering-pseudoniemen.xml").contains("<Error code=\"1071\" fatal=\"false\">"));
    }

    @Test
    void emptyBsnGivesBlankBsnPseudonyms() throws IOException {
        String example = Files.readString(Path.of("examples/pseudonyms/levering-pseudoniemen.xml"));
        Path input = dir.resolve("levering-zonder-bsn.xml");
        // Keeps the example's header and first record by cutting at record 2's opening tag,
        // empties that record's BSN and closes the PVM and ZorgTTP elements again.
        Files.writeString(input, example.substring(0, example.indexOf("    <Record sourceRef=\"2\""))
                .replace("<BSN>123456782</BSN>", "<BSN></BSN>") + "  </PVM>\n</ZorgTTP>\n");

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/pseudonyms.xml", input.toFile()));

        String line = pseudonymLines("levering-zonder-bsn.zip").iterator().next();
        // Each of these six pseudonym types must come out blank when the BSN is empty.
        for (String type : List.of("OS1B", "OS1E", "PS1E", "MQ1H", "IC1H", "WA1B")) {
            assertTrue(line.contains(type + " ".repeat(28)), line);
        }
        // The extended generator gives its pseudonym of an invalid BSN (999999999), not that of 000000000.
        assertTrue(line.contains("EX1B340ACAB7B574A7DC5B81A3EA4137"), line);
        // The empty BSN is reported as error 101, the same code as for record 2 in
        // pseudonymisesAndSendsDelivery.
        assertTrue(report("levering-zonder-bsn.xml").contains("<Error code=\"101\""));
    }

    @Test
    void reprocessesDrmFile() throws IOException {
        File input = new File("examples/drm/drm-levering-2026-11.xml");

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/drm.xml", input));

        // This route produces OS2 pseudonyms rather than OS1; the third record gets a filled OS2B
        // but a blank OS2N.
        assertEquals(Set.of(
                ";OS2B64E2B28ED2846617064E13DE1544;OS2NEE9403640A8CD29C6E1F340693BC;",
                ";OS2B9991661A67DC571C2C446FF4D831;OS2N7DD6E8FF11495172A12FF7235DD1;",
                ";OS2B965FCDBF154FA1026959E2DE5723;OS2N" + " ".repeat(28) + ";"),
                pseudonymLines("drm-levering-2026-11.zip"));
        String output = sent("drm-levering-2026-11.zip").get("data.xml");
        assertTrue(output.contains("<Diagnose>I21</Diagnose>"), output);
        // The pseudonym elements of the DRM input must not be copied into data.xml.
        assertFalse(output.contains("Pseudonym"), output);
    }

    @Test
    void readsDrmPseudonymsWithoutWhitespaceBetweenTags() throws IOException {
        Path input = dir.resolve("drm-aaneengesloten.xml");
        // Collapses all whitespace between tags, so the reader must cope with elements that
        // directly follow one another.
        Files.writeString(input, Files.readString(Path.of("examples/drm/drm-levering-2026-11.xml"))
                .replaceAll(">\\s+<", "><"));

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/validation.xml", input.toFile()));

        // A count of three records shows none was merged or lost once the whitespace was gone.
        assertTrue(report("drm-aaneengesloten.xml").contains("<Statistics records=\"3\""));
    }
}
