/*
 * Checks the outcome strings of SignerValidator, of the form key or key%%issuer name, against a
 * directory holding three self-signed CA certificates: one valid, one already expired and one
 * valid but out of scope.
 */
package nl.dorvolio.zorgttp.pvm.services.serverresource;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.nio.file.Path;

import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys.Party;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Whom a resource signer must be issued by.
 */
class SignerValidatorTest {
    private static final File RESOURCE = new File("zorgttp_server_resource.bin");

    @TempDir
    Path dir;

    @Test
    void signerMustBeIssuedByAValidTrustAnchorInScope() throws Exception {
        Party ca = TestKeys.ca("Test CA", 365);
        // Zero days puts the end of validity a day in the past, so this anchor is expired from the
        // start.
        Party expired = TestKeys.ca("Oude CA", 0);
        Party outOfScope = TestKeys.ca("Vecozo CA", 365);
        for (Party anchor : new Party[] { ca, expired, outOfScope }) {
            anchor.cer(dir.toFile());
        }
        SignerValidator validator = new SignerValidator();
        validator.setTrustAnchors(dir.toString());

        assertEquals("signer.not.found", validator.validate(null, RESOURCE));
        assertEquals("reject.self-signed", validator.validate(ca.certificate(), RESOURCE));
        // Andere CA is not among the anchors while Vecozo CA is, yet both give the same
        // unsupported.ca outcome.
        assertEquals("unsupported.ca%%Andere CA",
                validator.validate(TestKeys.issued("Ondertekenaar", TestKeys.ca("Andere CA", 365)).certificate(), RESOURCE));
        assertEquals("unsupported.ca%%Vecozo CA", validator.validate(TestKeys.issued("Ondertekenaar", outOfScope).certificate(), RESOURCE));
        assertEquals("certificate.expired%%Oude CA", validator.validate(TestKeys.issued("Ondertekenaar", expired).certificate(), RESOURCE));
    }
}
