/*
 * Runs the certificates route with three things set up first: the example certificate folder, a
 * local TRES server, and an appdata/pvm.properties that names a freshly written user p12 file and
 * its password. The system properties and the server are undone again in finally. The checks read
 * the report for the example destination's certificate line and the error codes, and the sent
 * pseudonym file.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys;
import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;
import nl.dorvolio.zorgttp.stubs.TresServer;

import org.junit.jupiter.api.Test;

/**
 * The route certificates on its example, with the example's certificate folder, a user
 * certificate that ends in nine days, and the TRES stand-in.
 */
class CertificatesRouteTest extends RouteTestSupport {

    @Test
    void checksTheCertificatesAndSends() throws Exception {
        Path certificates = Path.of("examples/certificates/certificaten");
        System.setProperty("pvm.certificates", certificates.toString());
        TresServer tres = TresServer.start(0, "pvm", "PVM_DEMO", "demo");
        System.setProperty("tres.url", "http://localhost:" + tres.getPort() + "/");
        Files.createDirectories(dir.resolve("appdata"));
        Party user = TestKeys.ca("Jan Jansen, OU=Zorgadministratie, O=Ziekenhuis Oost, C=NL", 10);
        // Backslashes become forward slashes because a properties file reads a backslash as an
        // escape, which would break a Windows path.
        Files.writeString(dir.resolve("appdata/pvm.properties"),
                "pvg.p12file=" + user.p12(dir.toFile()).getPath().replace('\\', '/') + "\npvg.p12password=" + TestKeys.PASSWORD + "\n");
        try {
            assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/certificates.xml",
                    new File("examples/certificates/levering-certificaten.xml")));
        } finally {
            System.clearProperty("pvm.certificates");
            System.clearProperty("tres.url");
            tres.stop();
        }

        String report = report("levering-certificaten.xml");
        // (?s) lets . match line ends, so the match may span the whole report; the day is left
        // open as two digits.
        assertTrue(report.matches("(?s).*<Certificate destination=\"demo\" subject=\"Demo Ontvanger\" notValidAfter=\"\\d\\d-12-2046\" status=\"geldig\"/>.*"), report);
        assertTrue(report.contains("<Error code=\"1110\" fatal=\"false\">"), report);
        assertFalse(report.contains("code=\"1112\""), report);
        assertTrue(sent("levering-certificaten.zip").get("pseudonyms.pvg").contains(";OS1B"));
    }
}
