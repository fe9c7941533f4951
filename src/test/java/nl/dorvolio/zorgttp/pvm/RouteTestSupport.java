package nl.dorvolio.zorgttp.pvm;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import nl.dorvolio.zorgttp.pvm.service.controller.impl.PvmFileProcessorWithSecondaryProcessor.IgnoreDisplayController;
import nl.dorvolio.zorgttp.stubs.PvgUploadServer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs a route as the program does, against the PVG stand-in on a free port, with the app-data
 * folder in a temporary directory.
 */
public abstract class RouteTestSupport {

    /**
     * JUnit gives each test a fresh directory, so inbox, reports and app data never carry over
     * between tests.
     */
    @TempDir
    protected Path dir;
    protected PvgUploadServer pvg;
    protected File inbox;

    @BeforeEach
    void startPvg() throws IOException {
        inbox = dir.resolve("inbox").toFile();
        // Port 0 lets the server pick a free port, which the URL below reads back.
        pvg = PvgUploadServer.start(0, inbox);
        // These properties are global to the JVM, so tests using this class must not run in
        // parallel.
        System.setProperty("pvg.url", "http://localhost:" + pvg.getPort() + "/pvg");
        System.setProperty("pvm.appdata", dir.resolve("appdata").toString());
    }

    @AfterEach
    void stopPvg() {
        pvg.stop();
    }

    protected static AppExitCode run(String route, File input) {
        return PVMRunner.run(route, input, new IgnoreDisplayController());
    }

    /** The entries of the zip sent to destination "demo", by name. */
    protected Map<String, String> sent(String zipName) throws IOException {
        Map<String, String> entries = new HashMap<>();
        try (ZipInputStream in = new ZipInputStream(Files.newInputStream(inbox.toPath().resolve("demo").resolve(zipName)))) {
            for (ZipEntry e = in.getNextEntry(); e != null; e = in.getNextEntry()) {
                // Every entry is read as UTF-8 text, including the pseudonym file.
                entries.put(e.getName(), new String(in.readAllBytes(), StandardCharsets.UTF_8));
            }
        }
        return entries;
    }

    /** The pseudonym lines of a delivery, without their line numbers, which follow the shuffle. */
    protected Set<String> pseudonymLines(String zipName) throws IOException {
        // Keeps everything from the first ';', dropping the record number; identical lines fold
        // into one.
        return sent(zipName).get("pseudonyms.pvg").lines()
                .map(l -> l.substring(l.indexOf(';'))).collect(Collectors.toSet());
    }

    protected String report(String inputName) throws IOException {
        // Reports lie under appdata/reports as the input name plus .report.xml, also for runs that
        // send nothing.
        return Files.readString(dir.resolve("appdata/reports/" + inputName + ".report.xml"));
    }
}
