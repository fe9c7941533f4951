/*
 * Runs one route per feature on its checked-in example and inspects the sent data.xml,
 * pseudonyms.pvg or report with small regex extractions. all returns the first capture group of
 * every match. Most assertions compare those values as a Set because records may be shuffled.
 * Every test goes through RouteTestSupport.run and the inbox, except the debug dump, which runs in
 * a separate JVM because it ends its own process.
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
import java.util.Set;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;

/**
 * The routes of the route parts on their examples: opt-out, attribute rewriting, header
 * insertion, record context, destinations from the header, shuffling, the debug dump and the
 * iWlz check.
 */
class RoutePartsTest extends RouteTestSupport {
    /**
     * Width of a blank pseudonym body: 28 spaces after the 4-character prefix.
     */
    private static final String BLANK = " ".repeat(28);

    /**
     * Collects group 1 of each match in order; the regex must contain a group, which is why even a
     * plain count uses one, as in (<patientOptOut>).
     */
    private static List<String> all(String text, String regex) {
        return Pattern.compile(regex).matcher(text).results().map(m -> m.group(1)).toList();
    }

    @Test
    void optedOutPatientsLeaveNoData() throws IOException {
        File input = new File("examples/opt-out/levering-optout.xml");
        // Line ending of an opted-out patient: blank OS1B and OS1N pseudonyms.
        String optedOut = ";OS1B" + BLANK + ";OS1N" + BLANK + ";";

        // The register names records 1 (BSN, all practices), 4 (BSN and its AGB) and 5 (patient number).
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/opt-out.xml", input));
        String data = sent("levering-optout.zip").get("data.xml");
        // Only diagnoses of patients who did not opt out remain, so the three matched records lose
        // theirs.
        assertEquals(Set.of("E11", "I21"), Set.copyOf(all(data, "<Diagnose>(.*?)</Diagnose>")));
        // Each opted-out record keeps a patientOptOut marker: three markers for the three register
        // matches.
        assertEquals(3, all(data, "(<patientOptOut>)").size());
        assertEquals(3, sent("levering-optout.zip").get("pseudonyms.pvg").lines().filter(l -> l.endsWith(optedOut)).count());

        // Practice Zuid delivers 2 patients, fewer than the threshold of 3.
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/opt-out-threshold.xml", input));
        // The threshold route writes the same zip name, so reading it again yields this second
        // run's output.
        data = sent("levering-optout.zip").get("data.xml");
        // Below the threshold the opt-out of one record is not applied, so J45 reappears and only
        // 2 markers remain.
        assertEquals(Set.of("J45", "E11", "I21"), Set.copyOf(all(data, "<Diagnose>(.*?)</Diagnose>")));
        assertEquals(2, all(data, "(<patientOptOut>)").size());
    }

    @Test
    void rewritesAttributes() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/attributes.xml", new File("examples/attributes/levering-attributen.xml")));

        String data = sent("levering-attributen.zip").get("data.xml");
        // Each string is an attribute name or value that the route must drop or replace.
        for (String gone : List.of("telefoon=", "email=", "postcodegebied", "gebdatum", "peildatum", "seed", "27.3", "2026-11-04")) {
            assertFalse(data.contains(gone), gone + " in " + data);
        }
        assertEquals(Set.of("56", "41", "25"), Set.copyOf(all(data, "leeftijd=\"(\\d+)\"")));
        assertEquals(Set.of("2026-11-05", "2026-11-07 17:45", "2026-11-23"), Set.copyOf(all(data, "<Ontslag date=\"(.*?)\"")));
        // Admission times are shifted: each must stay a well-formed time in the same or next month
        // yet differ from both input values.
        for (String opname : all(data, "<Opname date=\"(.*?)\"")) {
            assertTrue(opname.matches("2026-1[12]-\\d\\d \\d\\d:\\d\\d") && !Set.of("2026-11-03 14:35", "2026-11-07 08:00").contains(opname), opname);
        }
        // Ages are grouped into five-year ranges, so an age of 56 lands in 55-60.
        assertEquals(Set.of("55-60", "40-45", "25-30"), Set.copyOf(all(data, "<Leeftijd value=\"(.*?)\"")));
        // Open-ended ranges are written with < and >=, which appear escaped as &lt; and &gt; in
        // the XML.
        assertEquals(Set.of("25.0-30.0", "&lt;18.5"), Set.copyOf(all(data, "<BMI unit=\"kg/m2\" value=\"(.*?)\"")));
        assertEquals(Set.of("1.8-2.0", "&lt;1.6", "&gt;=2.2"), Set.copyOf(all(data, "<BSA unit=\"m2\" value=\"(.*?)\"")));
        // Sorted because the record order is shuffled; two dates fall in the same ISO week and the
        // third gives onbekend.
        assertEquals(List.of("2026W45", "2026W45", "onbekend"), all(data, "<Operatiedatum value=\"(.*?)\"").stream().sorted().toList());
    }

    @Test
    void insertsHeaderWithFileName() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/header.xml", new File("examples/header/levering-kop.xml")));

        String data = sent("levering-kop.zip").get("data.xml");
        // The inserted elements must follow the existing Aanlevering element, newline and
        // indentation included, and stay inside Header.
        assertTrue(data.contains("</Aanlevering>\n    <Bronbestand>levering-kop.xml</Bronbestand><Bewerking>gepseudonimiseerd</Bewerking></Header>"), data);
    }

    @Test
    void contextValuesReachPseudonymsAndValidators() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/context.xml", new File("examples/context/levering-context.xml")));

        // After the split, index 0 is the line number, 2 the session pseudonym and 3 the delivery
        // pseudonym.
        List<String[]> lines = sent("levering-context.zip").get("pseudonyms.pvg").lines().map(l -> l.split(";")).toList();
        assertEquals(4, lines.size());
        // One session id for the whole delivery; the delivery id on the first record only.
        assertEquals(1, lines.stream().map(l -> l[2]).distinct().count());
        assertTrue(lines.getFirst()[2].matches("SE1S[0-9A-F]{28}"));
        // Kept in file order: only the first line carries a delivery pseudonym, and the others
        // have a blank LV1L one.
        assertEquals(List.of("LV1L2207A8557CD27B70C0AB54F89630", "LV1L" + BLANK, "LV1L" + BLANK, "LV1L" + BLANK),
                lines.stream().map(l -> l[3]).toList());
        // Record 3, typed "patient", lacks its BSN; record 4 is a contact person; the sticky AGB
        // fills records 2 to 4.
        String report = report("levering-context.xml");
        // The whole report holds exactly one error, code 101.
        assertEquals(List.of("101"), all(report, "<Error code=\"(\\d+)\""));
        assertTrue(report.contains("<SourceRef>3</SourceRef>\n          <AdditionalSourceRef>P-1003</AdditionalSourceRef>"), report);
    }

    @Test
    void sendsToTheHeadersDestinations() throws IOException {
        File example = new File("examples/by-header/levering-bestemming.xml");
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/by-header.xml", example));

        // Each destination named in the Header gets its own subfolder, and no other folder appears
        // in the inbox.
        assertTrue(new File(inbox, "registratie-noord/levering-bestemming.zip").isFile());
        assertTrue(new File(inbox, "registratie-zuid/levering-bestemming.zip").isFile());
        assertEquals(2, inbox.list().length);

        // Without a destination in the Header nothing is sent, and the run says so.
        Path none = dir.resolve("levering-zonder-bestemming.xml");
        // Removes every destination element, so the Header names none.
        Files.writeString(none, Files.readString(example.toPath()).replaceAll("<destination>[^<]*</destination>", ""));
        assertEquals(AppExitCode.EXIT_CODE_UPLOADING_ERR, run("classpath:routes/by-header.xml", none.toFile()));
        // Sending result 2 records that nothing was sent; the inbox still holds only the first
        // run's two folders.
        assertTrue(report("levering-zonder-bestemming.xml").contains("<Sending result=\"2\"/>"));
        assertEquals(2, inbox.list().length);
    }

    @Test
    void exemptRecordsKeepTheirPlace() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/shuffle.xml", new File("examples/shuffle/levering-volgorde.xml")));

        // Volgnummer gives each record's input position, read here in output order.
        List<String> order = all(sent("levering-volgorde.zip").get("data.xml"), "<Volgnummer>(\\d)</Volgnummer>");
        // Records 4 and 8 keep their places, while 1 to 3 and 5 to 7 are only shuffled among
        // themselves.
        assertEquals(Set.of("1", "2", "3"), Set.copyOf(order.subList(0, 3)));
        assertEquals("4", order.get(3));
        assertEquals(Set.of("5", "6", "7"), Set.copyOf(order.subList(4, 7)));
        assertEquals("8", order.get(7));
    }

    @Test
    void debugDumpLogsTheStreamAndExits() throws Exception {
        // The dump ends the program itself, so it runs in a program of its own.
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-cp", System.getProperty("java.class.path"), "-Dpvm.appdata=" + dir.resolve("appdata"),
                PVMRunner.class.getName(), "classpath:routes/debug-dump.xml", "examples/debug-dump/levering-dump.xml")
                .redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe; error
        // output is merged into it.
        String log = new String(p.getInputStream().readAllBytes());

        // The dump ends the process with exit code 99, and the log must show the record's name and
        // BSN unmasked.
        assertEquals(99, p.waitFor());
        assertTrue(log.contains("<Name>van den Berg</Name>") && log.contains("<BSN>123456782</BSN>"), log);
    }

    @Test
    void iWlzCheckErrorInReport() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/iwlz.xml", new File("examples/iwlz/levering-iwlz.xml")));

        String report = report("levering-iwlz.xml");
        // The iWlz finding shows up twice in the report: as offending data naming its record, and
        // as a counted code.
        assertTrue(report.contains("<OffendingData>IWLZ001 Record 2: Ingangsdatum 2026-11-01 ligt na einddatum 2026-10-31</OffendingData>"), report);
        assertTrue(report.contains("<IWlzValidation count=\"1\">\n      <Code>IWLZ001</Code>"), report);
    }
}
