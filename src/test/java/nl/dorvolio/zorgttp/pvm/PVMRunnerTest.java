package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.zorgttp.stubs.PvgUploadServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the route pvm-xml as the program does, against the PVG stand-in.
 */
class PVMRunnerTest {
    private static final String ROUTE = "classpath:routes/pvm-xml.xml";
    private static final String RECORD = """
            <Record sourceRef="%s"><BSN>%s</BSN><Birthdate pattern="dd-MM-yyyy">01-02-1970</Birthdate>
            <Name>Jansen</Name><Initials>J</Initials><Gender>1</Gender><Data><Diagnose>J45</Diagnose></Data></Record>
            """;

    @TempDir
    Path dir;
    private PvgUploadServer pvg;
    private File inbox;

    @BeforeEach
    void startPvg() throws IOException {
        inbox = dir.resolve("inbox").toFile();
        pvg = PvgUploadServer.start(0, inbox);
        System.setProperty("pvg.url", "http://localhost:" + pvg.getPort() + "/pvg");
        System.setProperty("pvm.appdata", dir.resolve("appdata").toString());
    }

    @AfterEach
    void stopPvg() {
        pvg.stop();
    }

    private File delivery(String name, String... bsns) throws IOException {
        StringBuilder records = new StringBuilder();
        for (int i = 0; i < bsns.length; i++) {
            records.append(RECORD.formatted(i + 1, bsns[i]));
        }
        Path file = dir.resolve(name);
        Files.writeString(file, "<ZorgTTP><PVM><Header><Bron>test</Bron></Header>" + records + "</PVM></ZorgTTP>");
        return file.toFile();
    }

    private static Map<String, String> unzip(File zip) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip.toPath()))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    private String report(String inputName) throws IOException {
        return Files.readString(dir.resolve("appdata/reports/" + inputName + ".report.xml"));
    }

    @Test
    void pseudonymisesAndSendsDelivery() throws IOException {
        File input = delivery("levering.xml", "123456782", "", "087654321");

        assertEquals(AppExitCode.EXIT_CODE_OK, PVMRunner.run(ROUTE, input, new IgnoreDisplayController()));

        Map<String, String> zip = unzip(new File(inbox, "demo/levering.zip"));
        String output = zip.get("data.xml");
        assertTrue(output.contains("<DRM>") && output.contains("<Diagnose>J45</Diagnose>"), output);
        assertFalse(output.contains("BSN") || output.contains("Jansen") || output.contains("1970"), output);
        List<String> lines = zip.get("pseudonyms.pvg").lines().toList();
        assertEquals(3, lines.size());
        assertTrue(lines.stream().allMatch(l -> l.matches("\\d;OS1B[0-9A-F ]{28};OS1N[0-9A-F]{28};")), lines.toString());
        assertEquals(1, lines.stream().filter(l -> l.contains("OS1B" + " ".repeat(28))).count());
        assertTrue(zip.get("levering.xml.pvm.txt").contains("record 2: 101 BSN"), zip.get("levering.xml.pvm.txt"));
    }

    @Test
    void fatalFileNameErrorSendsNothing() throws IOException {
        File input = delivery("levering 1.xml", "123456782");

        assertEquals(AppExitCode.EXIT_CODE_FATAL_VALIDATION_ERR, PVMRunner.run(ROUTE, input, new IgnoreDisplayController()));

        assertFalse(inbox.exists());
        assertTrue(report("levering 1.xml").contains("<Error code=\"1000\" fatal=\"true\">"));
    }

    @Test
    void unreadableInputIsTechnicalError() throws IOException {
        Path input = dir.resolve("kapot.xml");
        Files.writeString(input, "<ZorgTTP><PVM><Record>");

        assertEquals(AppExitCode.EXIT_CODE_TECH_ERR, PVMRunner.run(ROUTE, input.toFile(), new IgnoreDisplayController()));
        assertFalse(inbox.exists());
    }

    @Test
    void unreachableServerIsUploadingError() throws IOException {
        pvg.stop();

        assertEquals(AppExitCode.EXIT_CODE_UPLOADING_ERR,
                PVMRunner.run(ROUTE, delivery("levering.xml", "123456782"), new IgnoreDisplayController()));
    }
}
