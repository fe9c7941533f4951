/*
 * Runs the AKWA dashboard and patient route configurations through run and checks the exit code,
 * the data.xml entry of the zip sent for the input, and the report. Output checks are line based:
 * a line is found by a marker and must hold the given attribute texts. The patient test points the
 * route at a local TRES server through the tres.url system property and removes both again
 * afterwards.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.regex.Pattern;

import nl.dorvolio.zorgttp.stubs.TresServer;

import org.junit.jupiter.api.Test;

/**
 * Runs the AKWA routes as the program does, with the example tables from their file: folder.
 */
class AkwaRoutesTest extends RouteTestSupport {

    @Test
    void dashboardAnnotatesEachZorgtraject() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/akwa-dashboard.xml", new File("examples/akwa/akwa-2026-Q3.xml")));

        String data = sent("akwa-2026-Q3.zip").get("data.xml");
        // Exactly three lines open a Zorgtraject; the whole data is the failure message, so a
        // failing run shows the output.
        assertEquals(3, data.lines().filter(l -> l.contains("<Zorgtraject ")).count(), data);
        hasAttributes(data, "<AKWA ", "pvm:zorgtrajectDrempel=\"2\"", "pvm:metingDrempel=\"2\"", "pvm:annotationVersion=\"1\"");
        // Only group G1 passes the thresholds; ZT-3's blank group became -2, with one Zorgtraject.
        hasAttributes(data, ">G1</pvm:Groep>", "pvm:zorgtrajecten=\"2\"", "pvm:metingen=\"2\"", "pvm:afgeslotenZorgtrajecten=\"1\"");
        assertFalse(data.contains(">-2</pvm:Groep>"), data);
        hasAttributes(data, "ZT-1", "pvm:wachttijdTotBehandelingDagen=\"43\"", "pvm:behandelduurDagen=\"49\"",
                "pvm:behandelConsulten=\"3\"", "pvm:diagnostiekConsulten=\"1\"", "pvm:gestopt=\"true\"");
        hasAttributes(data, "ZT-3", "groep_code=\"-2\"", "pvm:noShow=\"true\"", "pvm:zonderBehandeling=\"true\"");
        hasAttributes(data, "DX999", "pvm:inKwartaal=\"true\"", "pvm:diagnoseGroep=\"Onbekend\"");
        hasAttributes(data, "GRP90", "pvm:behandelMinuten=\"30\"", "pvm:prestatieklasse=\"groepsconsult\"");
    }

    /** The line of the output that holds the marker has each of the attributes. */
    private static void hasAttributes(String data, String marker, String... attributes) {
        // Only the first line with the marker is checked, so attributes on later matching lines do
        // not count; with no such line orElseThrow fails the test.
        String line = data.lines().filter(l -> l.contains(marker)).findFirst().orElseThrow();
        for (String a : attributes) {
            assertTrue(line.contains(a), a + " in " + line);
        }
    }

    @Test
    void periodOfMoreThanAQuarterIsFatal() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR,
                run("classpath:routes/akwa-dashboard.xml", new File("examples/akwa/akwa-2026-juli-november.xml")));

        String report = report("akwa-2026-juli-november.xml");
        assertTrue(report.contains("<Error code=\"1400\" fatal=\"true\">")
                && report.contains("<OffendingData>Illegal end of quarter 2026-11-30</OffendingData>"), report);
        // The fatal error stops the delivery before anything reaches the inbox folder.
        assertFalse(inbox.exists());
    }

    @Test
    void patientGetsSesHerkomstAndOneTresToken() throws IOException {
        // Port 0 lets the server take a free port, which getPort then gives for the URL.
        TresServer tres = TresServer.start(0, "pvm", "PVM_DEMO", "demo");
        System.setProperty("tres.url", "http://localhost:" + tres.getPort() + "/");
        try {
            assertEquals(AppExitCode.EXIT_CODE_OK,
                    run("classpath:routes/akwa-patient.xml", new File("examples/akwa/akwa-patienten-2026-Q3.xml")));
        } finally {
            tres.stop();
            System.clearProperty("tres.url");
        }

        String data = sent("akwa-patienten-2026-Q3.zip").get("data.xml");
        List<String> patients = data.lines().filter(l -> l.contains("<Patient ")).toList();
        assertEquals(4, patients.size(), data);
        hasAttributes(data, "geboortejaar=\"1984\"", "ses=\"0.21\"", "herkomst=\"1\"");
        hasAttributes(data, "geboortejaar=\"1992\"", "ses=\"-0.14\"", "herkomst=\"3\"");
        hasAttributes(data, "geboortejaar=\"1971\"", "ses=\"0.05\"", "herkomst=\"2\"");
        // Postcode area 8011 is not in the table; mother XX is in no list and the father is not given.
        hasAttributes(data, "geboortejaar=\"2003\"", "ses=\"\"", "herkomst=\"-1\"",
                "tres-descriptor=\"{&quot;pc&quot;:true,&quot;pat&quot;:true,&quot;mdr&quot;:true,&quot;vdr&quot;:false}\"");
        // Every Patient line needs a tres-value of the form 3::hex::base64:::: followed by 44
        // base64 characters.
        assertTrue(patients.stream().allMatch(Pattern.compile(
                "tres-value=\"3::[0-9a-f]+::[A-Za-z0-9+/]+::::[A-Za-z0-9+/=]{44}\"").asPredicate()), data);
        // The source fields postcodegebied and geboorteland must not reach the output in any form.
        assertFalse(data.contains("postcodegebied") || data.contains("geboorteland"), data);
    }
}
