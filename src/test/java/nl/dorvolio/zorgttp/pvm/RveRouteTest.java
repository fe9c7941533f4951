/*
 * Creates key pairs for demo, onderzoek and the user in the app-data folder and writes
 * pvm.properties pointing at the user's key store. It then runs the rve route and decrypts the
 * vault files written under work. party must be called for every party before the run, so that the
 * certificates and properties are in place. open tries every vault with one key store and requires
 * exactly one to open. The test also checks that data.xml refers to vaults only by key and
 * destination, with the restricted values removed.
 */
package nl.dorvolio.zorgttp.pvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.stream.Stream;

import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys;
import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;
import nl.zorgttp.core.crypto.impl.CmsSecuredInputStreamFactory;
import nl.zorgttp.core.crypto.impl.CmsSecuredStreamException;
import nl.zorgttp.core.crypto.impl.JavaKeystore;

import org.junit.jupiter.api.Test;

/**
 * The route rve on its example and configuration: the postcode is kept for "demo" and the
 * explanation for "onderzoek", each in a vault that only that destination and the user can open.
 */
class RveRouteTest extends RouteTestSupport {

    @Test
    void vaultsTheRestrictedFieldsPerDestination() throws Exception {
        // The parent of certificates is the app-data folder, which is created together with that
        // subfolder.
        Path appdata = Files.createDirectories(dir.resolve("appdata/certificates")).getParent();
        Files.copy(Path.of("examples/rve/dataminimalisatie.csv"), appdata.resolve("dataminimalisatie.csv"));
        File demo = party("demo", appdata), onderzoek = party("onderzoek", appdata), user = party("gebruiker", appdata);
        // Backslashes become slashes so that a Windows path survives the backslash escaping of
        // properties files.
        Files.writeString(appdata.resolve("pvm.properties"),
                "pvg.p12file=" + user.getPath().replace('\\', '/') + "\npvg.p12password=" + TestKeys.PASSWORD + "\n");

        assertEquals(AppExitCode.EXIT_CODE_OK, run("classpath:routes/rve.xml", new File("examples/rve/declaraties-2026-12.txt")));

        List<Path> vaults;
        try (Stream<Path> files = Files.walk(appdata.resolve("work"))) {
            // Vault files are found by their name pattern anywhere below work.
            vaults = files.filter(f -> f.getFileName().toString().matches("\\.rpext_vault_.*\\.bin")).toList();
        }
        assertEquals(2, vaults.size());
        String demoVault = open(vaults, demo), onderzoekVault = open(vaults, onderzoek);
        assertTrue(demoVault.contains("<rve-data>1234AB</rve-data>") && !demoVault.contains("knie"), demoVault);
        assertTrue(onderzoekVault.contains("<rve-data>Controle knie       </rve-data>") && !onderzoekVault.contains("1234AB"), onderzoekVault);
        // The user's key store opens each vault and gets the same plain text as the matching
        // destination, so every vault is readable by two recipients.
        assertEquals(Set.of(demoVault, onderzoekVault), Set.of(open(vaults.subList(0, 1), user), open(vaults.subList(1, 2), user)));

        String data = sent("declaraties-2026-12.zip").get("data.xml");
        assertTrue(data.contains("<Vault key=\"1\"><Access destination=\"demo\"></Access></Vault>"), data);
        // The replacement shown when access is denied is 20 spaces, the same width as the
        // explanation value in the onderzoek vault.
        assertTrue(data.contains("<RestrictedPayload vault=\"2\"><whenAccessDenied><rve-data>" + " ".repeat(20) + "</rve-data>"), data);
        assertFalse(data.contains("1234AB") || data.contains("knie"), data);
        assertTrue(inbox.toPath().resolve("onderzoek/declaraties-2026-12.zip").toFile().isFile());
        Set<String> lines = pseudonymLines("declaraties-2026-12.zip");
        assertTrue(lines.contains(";OS2B7F3A9C1E5B2D8F4A6C0E9B3D7A1F;") && lines.contains(";OS1B" + " ".repeat(28) + ";"), lines.toString());
        // Besides the one blank OS1B, exactly two lines carry a filled OS1B pseudonym.
        assertEquals(2, lines.stream().filter(l -> l.matches(";OS1B[0-9A-F]{28};")).count(), lines.toString());
        assertTrue(report("declaraties-2026-12.txt").contains("<Statistics records=\"3\" errors=\"1\">"));
    }

    /** A key pair: its certificate in the certificate folder, its key store returned. */
    private File party(String name, Path appdata) throws Exception {
        Party party = TestKeys.ca(name, 30);
        // getEncoded gives the DER form of the certificate, stored as name.cer.
        Files.write(appdata.resolve("certificates/" + name + ".cer"), party.certificate().getEncoded());
        return party.p12(Files.createDirectories(dir.resolve(name)).toFile());
    }

    /** The one vault that the key store can open, decrypted. */
    private static String open(List<Path> vaults, File p12) throws IOException {
        JavaKeystore keystore = new JavaKeystore(p12.getPath(), TestKeys.PASSWORD);
        String found = null;
        for (Path vault : vaults) {
            // A vault not addressed to this key fails with CmsSecuredStreamException and is
            // skipped.
            try (InputStream in = new CmsSecuredInputStreamFactory().openStream(Files.newInputStream(vault), keystore)) {
                // A second vault that opens would fail here, so exactly one vault must match each
                // key store.
                assertEquals(null, found);
                found = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            } catch (CmsSecuredStreamException notForThisKey) {
                // another destination set's vault
            }
        }
        // Also fails when no vault opened; each vault must hold a complete document ending in DRM
        // and ZorgTTP.
        assertTrue(found != null && found.endsWith("</DRM>\n</ZorgTTP>"), found);
        return found;
    }
}
