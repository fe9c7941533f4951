/*
 * Covers two certificate validators. DestinationCertificateValidator looks up each route
 * destination's certificate in a CertificateRepository directory and reports the
 * CertificateChecker status at the end of the run. It also gives its listener only the pseudonym
 * types that every destination's .methods file allows. DynamicCertificateFieldValidator reads one
 * subject field from a certificate, or from a PKCS#12 file opened with a password.
 */
package nl.dorvolio.zorgttp.pvm.xml.validation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import nl.dorvolio.zorgttp.pvm.Destination;
import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.dorvolio.zorgttp.pvm.service.pvg.PVGService;
import nl.dorvolio.zorgttp.pvm.services.serverresource.TestKeys;
import nl.dorvolio.zorgttp.pvm.xml.pseudonyms.PseudonymType;
import nl.dorvolio.zorgttp.pvm.xml.std.DefaultGeneralXMLProcessor;
import nl.zorgttp.core.certificatechecker.CertificateChecker;
import nl.zorgttp.core.certificatechecker.CertificateChecker.Status;
import nl.zorgttp.core.certificaterepository.CertificateRepository;
import nl.zorgttp.core.util.securityutil.CertificateUtil;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;

/**
 * The certificate checks: the code of each checker status, the pseudonym types that the
 * destinations support, and the subject field of the user's certificate.
 */
class CertificateValidatorsTest {

    @TempDir
    File dir;

    /** A validator of the route certificates' codes, whose checker finds every certificate to have the status. */
    private DestinationCertificateValidator validator(Status status, String... destinations) throws Exception {
        byte[] certificate = TestKeys.ca("Ontvanger", 30).certificate().getEncoded();
        Files.write(dir.toPath().resolve("cmt.cer"), certificate);
        for (String name : destinations) {
            Files.write(dir.toPath().resolve(name + ".cer"), certificate);
        }
        CertificateRepository repository = new CertificateRepository();
        repository.setDirectory(dir);
        PVGService pvg = new PVGService();
        pvg.setDestinations(Arrays.stream(destinations).map(name -> {
            Destination d = new Destination();
            d.setName(name);
            return d;
        }).toList());
        DestinationCertificateValidator v = new DestinationCertificateValidator();
        v.setValidationDescriptionFactory(ValidationDescription::new);
        v.setCertificateRepository(repository);
        v.setPvgService(pvg);
        v.setCertificateChecker(new CertificateChecker() {
            @Override
            public Status validate(X509Certificate c) {
                return status;
            }
        });
        // Every status gets its own code, 1101 to 1107, so the asserted code shows which status
        // was found.
        v.setCodeInvalidSignature(1101);
        v.setCodeNotYetValidCertificate(1102);
        v.setCodeExpiredCertificate(1103);
        v.setCodeRevokedOCSP(1104);
        v.setCodeRevokedCRL(1105);
        v.setCodeConfigurationError(1106);
        v.setCodeUnknown(1107);
        return v;
    }

    @ParameterizedTest
    @CsvSource({ "INVALID, 1101", "NOTYETVALID, 1102", "EXPIRED, 1103", "REVOKED_OCSP, 1104", "REVOKED_CRL, 1105" })
    void eachCheckerStatusEndsTheRunFatallyWithItsCode(Status status, int code) throws Exception {
        DestinationCertificateValidator v = validator(status, "demo");
        // Nothing is reported before the first record; the certificate status arrives only through
        // afterLastRecord, as a fatal description.
        assertNull(v.beforeFirstRecord());
        ValidationDescription end = v.afterLastRecord();
        assertEquals(code, end.getCode());
        assertTrue(end.isFatal());
        // The content names the destination and the status's description.
        assertTrue(end.getContent().contains("demo is " + status.getDescription()), end.getContent());
    }

    @Test
    void aTypeThatOneDestinationLacksIsMadeForNone() throws Exception {
        DestinationCertificateValidator v = validator(Status.VALID, "demo", "registratie");
        // demo allows ZORGTTP and SHA and registratie allows only SHA, so only SHA, the type
        // shared by both, is announced.
        Files.writeString(dir.toPath().resolve("demo.methods"), "ZORGTTP\nSHA\n");
        Files.writeString(dir.toPath().resolve("registratie.methods"), "SHA\n");
        Set<PseudonymType> announced = new HashSet<>();
        // A DefaultGeneralXMLProcessor subclass serves as the listener, just collecting the
        // announced types.
        v.setPseudonymTypeListener(new DefaultGeneralXMLProcessor() {
            @Override
            public void setPseudonymTypes(Set<PseudonymType> types) {
                announced.addAll(types);
            }
        });
        v.beforeFirstRecord();
        assertEquals(Set.of(PseudonymType.SHA), announced);
        // With VALID certificates the end of the run reports nothing.
        assertNull(v.afterLastRecord());
    }

    @Test
    void theFieldIsReadWhereverItStandsInTheSubject() throws Exception {
        // The subject gets CN, OU, O and C; the test checks that each is found by its name
        // whatever its position, and that a value with spaces and a full stop comes back whole.
        X509Certificate c = TestKeys.ca("Jan Jansen, OU=Zorgadministratie, O=Ziekenhuis St. Jansdal, C=NL", 30).certificate();
        DynamicCertificateFieldValidator v = new DynamicCertificateFieldValidator();
        assertEquals("Jan Jansen", v.extractFieldValue(c, "CN"));
        assertEquals("Zorgadministratie", v.extractFieldValue(c, "OU"));
        assertEquals("Ziekenhuis St. Jansdal", v.extractFieldValue(c, "O"));
        assertEquals("NL", v.extractFieldValue(c, "C"));
        // The subject has no L field, so the result is null rather than an empty string.
        assertNull(v.extractFieldValue(c, "L"));
    }

    @Test
    void aCertificateThatCannotBeOpenedIsFatal() throws Exception {
        DynamicCertificateFieldValidator v = new DynamicCertificateFieldValidator();
        v.setCertificateUtil(new CertificateUtil());
        v.setField("O");
        v.setFatal(true);
        // The PKCS#12 file's subject has an O field, so only opening the file can fail here.
        File p12 = TestKeys.ca("Jan Jansen, O=Ziekenhuis Oost", 30).p12(dir);
        // Both a missing file and a wrong password give a fatal description; the right password
        // gives none.
        assertTrue(v.validate(new File(dir, "ontbreekt.p12").getPath(), TestKeys.PASSWORD).isFatal());
        assertTrue(v.validate(p12.getPath(), "fout").isFatal());
        assertNull(v.validate(p12.getPath(), TestKeys.PASSWORD));
    }
}
