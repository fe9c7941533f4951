/*
 * Runs the tres-decrypt, tres-decrypt-concurrent and tres-encrypt routes with a local TRES server
 * on a free port alongside the PVG server. tres.url is set before each test and cleared
 * afterwards, because system properties outlast the test. plainPseudonyms runs pvm-xml on a
 * plain-BSN example as the reference: tokens decrypted through TRES must give the same pseudonym
 * lines.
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

import nl.dorvolio.zorgttp.stubs.TresServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Runs the TRES routes as the program does, against the TRES and PVG stand-ins.
 */
class TresRoutesTest extends RouteTestSupport {
    private static final File TOKENS = new File("examples/tres-decrypt/levering-tres-2026-11.xml");

    private TresServer tres;

    @BeforeEach
    void startTres() throws IOException {
        // Port 0 lets the server pick a free port, which getPort then reports.
        tres = TresServer.start(0, "pvm", "PVM_DEMO", "demo");
        System.setProperty("tres.url", "http://localhost:" + tres.getPort() + "/");
    }

    @AfterEach
    void stopTres() {
        tres.stop();
        System.clearProperty("tres.url");
    }

    /** The pseudonym lines that the same people give through pvm-xml from their plain BSN. */
    private Set<String> plainPseudonyms() throws IOException {
        // Writes a zip of its own name, so it can run after a token run without overwriting that
        // run's output.
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/pvm-xml.xml", new File("examples/pvm-xml/levering-2026-11.xml")));
        return pseudonymLines("levering-2026-11.zip");
    }

    @Test
    void decryptsTokensBeforePseudonymising() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/tres-decrypt.xml", TOKENS));

        assertEquals(plainPseudonyms(), pseudonymLines("levering-tres-2026-11.zip"));
        String header = sent("levering-tres-2026-11.zip").get("levering-tres-2026-11.xml.pvm.txt");
        // Record 3 gets error 101, and code 103 appears nowhere.
        assertTrue(header.contains("record 3: 101 BSN") && !header.contains("103"), header);
    }

    @Test
    void concurrentRouteBundlesCallsAndGivesSamePseudonyms() throws IOException {
        String example = Files.readString(TOKENS.toPath());
        // start is the indentation of the first record and end lies just past the last record's
        // closing tag and newline. Repeating that slice 100 times turns the example's 4 records
        // into 400.
        int start = example.indexOf("    <Record ");
        int end = example.lastIndexOf("</Record>") + "</Record>\n".length();
        Path input = dir.resolve("levering-tres-400.xml");
        Files.writeString(input, example.substring(0, start) + example.substring(start, end).repeat(100) + example.substring(end));

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/tres-decrypt-concurrent.xml", input.toFile()));

        // Fewer than 130 decrypt calls for 400 records shows that tokens are bundled into shared
        // calls rather than sent one per record.
        assertTrue(tres.getDecryptCalls() < 130, "decrypt calls for 400 records: " + tres.getDecryptCalls());
        assertEquals(400, sent("levering-tres-400.zip").get("pseudonyms.pvg").lines().count());
        assertEquals(plainPseudonyms(), pseudonymLines("levering-tres-400.zip"));
    }

    @Test
    void encryptsAttributesIntoTokensAndSearchImages() throws IOException {
        assertEquals(AppExitCode.EXIT_CODE_OK,
                run("classpath:routes/tres-encrypt.xml", new File("examples/tres-encrypt/levering-contact-2026-11.xml")));

        String data = sent("levering-contact-2026-11.zip").get("data.xml");
        List<String> contacts = data.lines().filter(l -> l.contains("<Contact")).toList();
        assertEquals(4, contacts.size());
        // Only three of the four contacts carry an email attribute of this token shape.
        assertEquals(3, contacts.stream().filter(Pattern.compile(
                "email=\"3::[0-9a-f]+::[A-Za-z0-9+/]+::::[A-Za-z0-9+/=]{44}\"").asPredicate()).count(), data);
        // Every contact's patient number is replaced by a 16-character base64 value.
        assertTrue(contacts.stream().allMatch(Pattern.compile("patientnummer=\"[A-Za-z0-9+/]{16}\"").asPredicate()), data);
        assertFalse(data.contains("@example.nl") || data.contains("P0001"), data);
    }

    @Test
    void stoppedTresStopsTheRunBeforeAnyRecord() {
        // With TRES stopped, the run must fail as a technical error before any record is
        // processed, and nothing reaches the inbox.
        tres.stop();

        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, run("classpath:routes/tres-decrypt.xml", TOKENS));
        assertFalse(inbox.exists());
    }
}
