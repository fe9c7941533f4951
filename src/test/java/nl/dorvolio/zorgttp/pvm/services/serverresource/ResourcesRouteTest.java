/*
 * Runs the resources route end to end against three signed resources served over HTTP from a
 * temporary folder. The resources.url and pvm.trustanchors system properties point the route at
 * that server and at the CA certificate, and pvm.properties in the app data dir names the user's
 * key store. The first run must fetch all three, convert the CSV input, and report the resource
 * version and signer. It must also leave one cache properties file and one cached .bin per
 * resource. A second run, with the server stopped, must succeed from the cache.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import com.sun.net.httpserver.SimpleFileServer.OutputLevel;

import nl.dorvolio.zorgttp.pvm.AppExitCode;
import nl.dorvolio.zorgttp.pvm.RouteTestSupport;
import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Route resources: the conversion files come from managed resources served as jwebserver does.
 */
class ResourcesRouteTest extends RouteTestSupport {
    private static final String ROUTE = "classpath:routes/resources.xml";
    private static final File INPUT = new File("examples/resources/levering-hebon.csv");

    /**
     * System properties are JVM-wide, so they are cleared after each test to keep them out of the
     * others.
     */
    @AfterEach
    void clearSettings() {
        System.clearProperty("resources.url");
        System.clearProperty("pvm.trustanchors");
    }

    @Test
    void fetchesResourcesAndThenRunsFromTheCache() throws Exception {
        Party ca = TestKeys.ca("Test CA", 365);
        // The signer is issued by the CA whose certificate becomes the trust anchor, and the user
        // is a separate self-signed party used as recipient.
        Party signer = TestKeys.issued("Ondertekenaar", ca);
        Party user = TestKeys.ca("PVM Gebruiker", 365);
        Path served = Files.createDirectories(dir.resolve("served"));
        serve("velocity-sjablonen", served, signer, user);
        // The XSLT files are only signed, while the other two resources are also encrypted for the
        // user.
        serve("xslt-bestanden", served, signer);
        serve("hebon-deelnamestatus", served, signer, user);
        Path appdata = Files.createDirectories(dir.resolve("appdata"));
        File userKeys = user.p12(Files.createDirectories(dir.resolve("gebruiker")).toFile());
        Files.writeString(appdata.resolve("pvm.properties"),
                "pvg.p12file=" + userKeys.getPath().replace('\\', '/') + "\npvg.p12password=" + TestKeys.PASSWORD + "\n");
        System.setProperty("pvm.trustanchors", ca.cer(Files.createDirectories(dir.resolve("ca")).toFile()).getPath());
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served.toAbsolutePath(), OutputLevel.NONE);
        server.start();
        System.setProperty("resources.url", "http://localhost:" + server.getAddress().getPort());
        try {
            assertEquals(AppExitCode.EXIT_CODE_OK, run(ROUTE, INPUT));
        } finally {
            server.stop(0);
        }

        String data = sent("levering-hebon.zip").get("data.xml");
        for (String status : List.of("deelnemer", "weigeraar", "onbekend", "non-responder")) {
            assertTrue(data.contains("<Deelname>" + status + "</Deelname>"), data);
        }
        assertTrue(report(INPUT.getName()).contains("<Code code=\"101\" occurrences=\"1\""));
        // The report names the resource's manager together with its version, its expiry and the
        // common name of its signer.
        assertTrue(report(INPUT.getName()).contains("<Resource name=\"xslt_bestandenManager\" version=\"2026.12.1\""
                + " invalidAfter=\"2027-12-31T23:59:59\" signer=\"Ondertekenaar\">"), report(INPUT.getName()));
        for (String title : List.of("velocity-sjablonen", "xslt-bestanden", "hebon-deelnamestatus")) {
            assertTrue(Files.exists(appdata.resolve(title + "-cache.properties")), title);
            try (var files = Files.list(appdata)) {
                // Each title must have exactly one cached file named after it followed by digits,
                // such as xslt-bestanden-<digits>.bin.
                assertEquals(1, files.filter(f -> f.getFileName().toString().matches(title + "-\\d+\\.bin")).count(), title);
            }
        }

        // The server is gone: the cache, still young, serves the second run.
        Files.delete(inbox.toPath().resolve("demo/levering-hebon.zip"));
        assertEquals(AppExitCode.EXIT_CODE_OK, run(ROUTE, INPUT));
        assertTrue(sent("levering-hebon.zip").get("data.xml").contains("<Deelname>deelnemer</Deelname>"));
    }

    /**
     * Builds a .bin from examples/resources/<name>.xml and publishes it in the served folder as
     * <name>.bin.
     */
    private void serve(String name, Path served, Party signer, Party... recipients) throws Exception {
        File bin = TestKeys.bin(dir.resolve(name).toFile(), Files.readString(Path.of("examples/resources/" + name + ".xml")),
                signer, recipients);
        Files.copy(bin.toPath(), served.resolve(name + ".bin"));
    }
}
