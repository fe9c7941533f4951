/*
 * Exercises ResourceManager and SignedResourceManager loading a StatusRegister from file and HTTP
 * URLs, covering a wrong decryption key, a tampered signature, an invalidAfter date in the past
 * and the local cache. Each manager's app data dir is the test's temporary folder, where the cache
 * properties and cached .bin files are kept. beforeFirstRecord returns a ValidationDescription
 * whose code and fatal flag are checked. initializeRegister fills the register, and its version
 * shows which copy was loaded.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.SimpleFileServer;
import com.sun.net.httpserver.SimpleFileServer.OutputLevel;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;
import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;
import nl.dorvolio.zorgttp.pvm.xml.route.hebon.StatusRegister;
import nl.zorgttp.core.util.http.HttpProxyClient;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Reading managed resources: signed and encrypted files, expiry and the cache refresh.
 */
class ResourceManagerTest {
    /**
     * Takes the version value and any extra root attributes as format arguments; the CDATA holds
     * one header line and one data line.
     */
    private static final String REGISTER = """
            <hebon format="1.0" version="%s"%s><![CDATA[nummer;status
            1234;1
            ]]></hebon>""";

    @TempDir
    Path dir;

    /**
     * Generic so each test gets back its own manager subclass; the factory default URL is the only
     * source given.
     */
    private <M extends ResourceManager> M manager(M manager, StatusRegister register, String url) {
        PropertiesUtil propertiesUtil = new PropertiesUtil();
        propertiesUtil.setAppDataDir(dir.toString());
        manager.setPropertiesUtil(propertiesUtil);
        manager.setManagedResource(register);
        manager.setResourceTitle("test");
        manager.setFactoryDefaultUrl(url);
        manager.setHttpProxyClient(new HttpProxyClient());
        manager.setValidationDescriptionFactory(ValidationDescription::new);
        return manager;
    }

    @Test
    void encryptedResourceOpensOnlyForItsRecipients() throws Exception {
        Party signer = TestKeys.ca("Ondertekenaar", 30);
        Party stranger = TestKeys.ca("Vreemde", 30);
        // Encrypted for Gebruiker only, while the manager below holds the key store of Vreemde.
        File bin = TestKeys.bin(dir.resolve("bin").toFile(), REGISTER.formatted("7", ""), signer, TestKeys.ca("Gebruiker", 30));
        StatusRegister register = new StatusRegister();
        ResourceManager manager = manager(new ResourceManager(), register, bin.toURI().toString());
        manager.setKeyStoreFilePath(stranger.p12(Files.createDirectory(dir.resolve("vreemde")).toFile()).getPath());
        manager.setKeyStorePassword(TestKeys.PASSWORD);

        // The file cannot be opened with that key, which gives code 1301 and leaves the register
        // without a version.
        assertEquals(1301, manager.beforeFirstRecord().getCode());
        assertNull(register.getVersion());
    }

    @Test
    void alteredSignedResourceIsRefused() throws Exception {
        Party ca = TestKeys.ca("Test CA", 30);
        Party signer = TestKeys.issued("Ondertekenaar", ca);
        File bin = TestKeys.bin(dir.resolve("bin").toFile(), REGISTER.formatted("7", ""), signer);
        // Here the trust anchors are given as the path of a single .cer file.
        String anchors = ca.cer(Files.createDirectory(dir.resolve("ca")).toFile()).getPath();

        byte[] bytes = Files.readAllBytes(bin.toPath());
        // ISO-8859-1 keeps byte offsets equal to char offsets, and +5 is the status digit of
        // "1234;1", changed from 1 to 4; this works because the file is signed but not encrypted.
        bytes[new String(bytes, ISO_8859_1).indexOf("1234;1") + 5] = '4';
        Path altered = Files.write(dir.resolve("altered.bin"), bytes);
        ValidationDescription error = signed(altered.toFile(), anchors).beforeFirstRecord();
        assertEquals(5019, error.getCode());
        assertTrue(error.isFatal());
    }

    private SignedResourceManager signed(File bin, String anchors) {
        SignerValidator validator = new SignerValidator();
        validator.setTrustAnchors(anchors);
        SignedResourceManager manager = manager(new SignedResourceManager(), new StatusRegister(), bin.toURI().toString());
        manager.setSignerValidator(validator);
        manager.setSignerValidationEnabled(true);
        return manager;
    }

    @Test
    void resourcePastItsInvalidAfterIsOutOfDate() throws Exception {
        LocalDate yesterday = LocalDate.now().minusDays(1);
        // BASIC_ISO_DATE writes yesterday as yyyyMMdd, and this plain XML is read through a file
        // URI.
        Path xml = Files.writeString(dir.resolve("register.xml"), REGISTER.formatted("7",
                " invalidAfter=\"" + yesterday.format(DateTimeFormatter.BASIC_ISO_DATE) + "\""));
        ResourceManager manager = manager(new ResourceManager(), new StatusRegister(), xml.toUri().toString());

        ValidationDescription error = manager.beforeFirstRecord();
        assertEquals(1302, error.getCode());
        // The content carries the same date in dd-MM-yyyy form.
        assertEquals(yesterday.format(DateTimeFormatter.ofPattern("dd-MM-yyyy")), error.getContent());
        assertTrue(error.isFatal());
        // With out-of-date not fatal, the same check gives a non-fatal result.
        manager.setOutOfDateFatal(false);
        assertFalse(manager.beforeFirstRecord().isFatal());
    }

    @Test
    void cacheIsRefreshedOnlyOnceItIsOld() throws Exception {
        Party signer = TestKeys.ca("Ondertekenaar", 30);
        Path served = Files.createDirectory(dir.resolve("served"));
        Files.copy(TestKeys.bin(dir.resolve("v1").toFile(), REGISTER.formatted("1", ""), signer).toPath(), served.resolve("r.bin"));
        // Port 0 lets the system pick a free port on the loopback address.
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served.toAbsolutePath(), OutputLevel.NONE);
        server.start();
        try {
            StatusRegister register = new StatusRegister();
            SignedResourceManager manager = manager(new SignedResourceManager(), register,
                    "http://localhost:" + server.getAddress().getPort() + "/r.bin");
            manager.initializeRegister();
            assertEquals("1", register.getVersion());

            Files.copy(TestKeys.bin(dir.resolve("v2").toFile(), REGISTER.formatted("2", ""), signer).toPath(),
                    served.resolve("r.bin"), StandardCopyOption.REPLACE_EXISTING);
            manager.initializeRegister();
            // Version 2 is now served, but the cache written by the first call is still used.
            assertEquals("1", register.getVersion());

            File cache = new File(manager.loadCacheProperties().getProperty("file"));
            // Backdating the cached file by 61 minutes makes it old enough that the next call
            // fetches version 2 and deletes the old cache file.
            assertTrue(cache.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));
            manager.initializeRegister();
            assertEquals("2", register.getVersion());
            assertFalse(cache.exists());
        } finally {
            server.stop(0);
        }
    }

    @Test
    void oldCacheIsKeptWhenTheServerIsDown() throws Exception {
        Path served = Files.createDirectory(dir.resolve("served"));
        Files.copy(TestKeys.bin(dir.resolve("v1").toFile(), REGISTER.formatted("1", ""), TestKeys.ca("Ondertekenaar", 30)).toPath(),
                served.resolve("r.bin"));
        HttpServer server = SimpleFileServer.createFileServer(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0),
                served.toAbsolutePath(), OutputLevel.NONE);
        server.start();
        StatusRegister register = new StatusRegister();
        SignedResourceManager manager = manager(new SignedResourceManager(), register,
                "http://localhost:" + server.getAddress().getPort() + "/r.bin");
        manager.initializeRegister();
        // With the server stopped, the refresh after backdating fails, so the old cache file and
        // version 1 both stay.
        server.stop(0);

        File cache = new File(manager.loadCacheProperties().getProperty("file"));
        assertTrue(cache.setLastModified(System.currentTimeMillis() - 61 * 60 * 1000));
        manager.initializeRegister();
        assertTrue(cache.exists());
        assertEquals("1", register.getVersion());
    }
}
