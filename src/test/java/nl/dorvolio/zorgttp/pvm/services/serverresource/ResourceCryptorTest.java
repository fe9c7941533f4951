/*
 * Runs ResourceCryptor on a folder holding one XML file and the signer's PKCS12 key store, first
 * in-process and then as a child JVM. Without certificates in the folder, the first run must yield
 * one signed .bin that reads back to the XML. After a recipient's .cer is added, the next run must
 * yield an encrypted .bin that the recipient's key store opens, with the same signer. A single
 * argument must print the usage line and end with exit code 27.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;
import nl.zorgttp.core.crypto.impl.CmsSecuredInputStream;
import nl.zorgttp.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.zorgttp.core.crypto.impl.CmsSignedInputStream;
import nl.zorgttp.core.crypto.impl.JavaKeystore;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The ResourceCryptor's command line, as a user starts it.
 */
class ResourceCryptorTest {
    @TempDir
    Path dir;

    @Test
    void signsAndWithCertificatesAlsoEncrypts() throws Exception {
        Party signer = TestKeys.ca("Ondertekenaar", 30);
        Party user = TestKeys.ca("Gebruiker", 30);
        File folder = Files.createDirectory(dir.resolve("map")).toFile();
        String xml = Files.readString(Path.of("examples/resources/hebon-deelnamestatus.xml"));
        Files.writeString(folder.toPath().resolve("deelnamestatus.xml"), xml);
        signer.p12(folder);

        // The arguments are the folder and the key store password, and the .bin is written into
        // that same folder.
        ResourceCryptor.main(new String[] { folder.getPath(), TestKeys.PASSWORD });
        File signed = onlyBin(folder);
        // The input is named deelnamestatus.xml, yet the output name must start with hebon-.
        assertTrue(signed.getName().startsWith("hebon-"), signed.getName());
        try (CmsSignedInputStream in = new CmsSignedInputStream(new FileInputStream(signed))) {
            assertEquals(xml, new String(in.readAllBytes(), UTF_8));
            assertEquals(signer.certificate(), in.findSigner());
        }

        // Removed so that onlyBin again finds exactly one .bin after the next run.
        Files.delete(signed.toPath());
        user.cer(folder);
        ResourceCryptor.main(new String[] { folder.getPath(), TestKeys.PASSWORD });
        File encrypted = onlyBin(folder);
        // ISO-8859-1 maps each byte to one char, so this searches the raw bytes for the plain
        // text.
        assertFalse(Files.readString(encrypted.toPath(), ISO_8859_1).contains("hebon"));
        // The recipient's own key store is written outside the input folder.
        File userKeys = user.p12(Files.createDirectory(dir.resolve("gebruiker")).toFile());
        try (CmsSecuredInputStream in = (CmsSecuredInputStream) new CmsSecuredInputStreamFactory()
                .openStream(new FileInputStream(encrypted), new JavaKeystore(userKeys.getPath(), TestKeys.PASSWORD))) {
            assertEquals(xml, new String(in.readAllBytes(), UTF_8));
            assertEquals(signer.certificate(), in.findSigner());
        }
    }

    @Test
    void oneArgumentGivesUsageAndItsExitCode() throws Exception {
        // A separate JVM with the same java binary and class path is started so its exit code can
        // be read; only the folder is passed, without a password.
        Process process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-cp",
                System.getProperty("java.class.path"), ResourceCryptor.class.getName(), dir.toString())
                .redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), UTF_8);
        assertEquals(27, process.waitFor(), output);
        assertTrue(output.contains("ResourceCryptor [folder] [password]"), output);
    }

    private static File onlyBin(File folder) {
        File[] bins = folder.listFiles((d, name) -> name.endsWith(".bin"));
        assertEquals(1, bins.length);
        return bins[0];
    }
}
