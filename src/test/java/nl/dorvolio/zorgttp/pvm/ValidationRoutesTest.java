/*
 * Runs the validation and xsd routes on their examples and reads the reports. The tests check that
 * each rule fires and that counts and statistics add up. A fatal result gives
 * EXIT_CODE_FATAL_VALIDATION_ERR and leaves no zip in the inbox, while non-fatal errors still
 * allow the send.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.stream.IntStream;

import org.junit.jupiter.api.Test;

/**
 * The routes validation and xsd on their examples.
 */
class ValidationRoutesTest extends RouteTestSupport {

    @Test
    void reportsEachBrokenRuleAndTheContributions() throws IOException {
        String name = "levering_fysio_90000000_2026-12.xml";

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/validation.xml", new File("examples/validation/" + name)));

        String report = report(name);
        // Codes 101 through 113 must each appear at least once, and 115 must not.
        IntStream.rangeClosed(101, 113).forEach(code ->
                assertTrue(report.contains("<Code code=\"" + code + "\""), code + " in " + report));
        assertFalse(report.contains("code=\"115\""), report);
        assertTrue(report.contains("<Code code=\"102\" occurrences=\"2\""), report);
        assertTrue(report.contains("<SourceRef>11</SourceRef>\n          <OffendingData>ZZ2B6B8D0F2B4C5E7A9C1E3A5C7E9A1C</OffendingData>"), report);
        // The text block keeps six spaces of indentation relative to its closing delimiter;
        // stripTrailing drops the final newline, so the match ends right after the 108 element.
        assertTrue(report.contains("""
                      <Error code="107" fatal="false" sourceRef=""/>
                      <Error code="108" fatal="false" sourceRef="9"/>
                """.stripTrailing()), report);
        // 14 errors over 14 records need not mean one per record, since 102 alone occurs twice.
        assertTrue(report.contains("<Statistics records=\"14\" errors=\"14\">"), report);
        assertTrue(report.contains("<Value count=\"13\">fysio</Value>"), report);
        assertTrue(report.contains("<Field label=\"built-in:BSN\" total=\"14\" valid=\"13\""), report);
        assertTrue(report.contains("<CounterStats invocations=\"16\" errors=\"2\"/>"), report);
        assertTrue(sent("levering_fysio_90000000_2026-12.zip").containsKey("pseudonyms.pvg"));
    }

    @Test
    void deliveryWithoutRecordsIsFatal() throws IOException {
        String name = "levering_fysio_90000000_leeg.xml";

        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
                run("classpath:routes/validation.xml", new File("examples/validation/" + name)));

        assertTrue(report(name).contains("<Error code=\"114\" fatal=\"true\">"));
        assertFalse(inbox.exists());
    }

    @Test
    void schemaErrorIsReportedWithItsPlace() throws IOException {
        // The valid example passes first, so the failure below comes from the schema error alone.
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/xsd.xml", new File("examples/xsd/levering-schema.xml")));
        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
                run("classpath:routes/xsd.xml", new File("examples/xsd/levering-schemafout.xml")));

        String report = report("levering-schemafout.xml");
        assertTrue(report.contains("<Error code=\"300\" fatal=\"true\">"), report);
        // SourceRef gives file, line and column of the schema error.
        assertTrue(report.contains("levering-schemafout.xml, regel 25, kolom 17</SourceRef>"), report);
        assertTrue(report.contains("Telefoon"), report);
        assertFalse(new File(inbox, "demo/levering-schemafout.zip").exists());
    }
}
