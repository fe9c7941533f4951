package nl.dorvolio.zorgttp.pvm.service.validator.impl;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;

import nl.dorvolio.zorgttp.pvm.core.ValidationDescription;
import nl.zorgttp.core.certificate.CertificateInfo;
import nl.zorgttp.core.certificaterepository.model.CACertificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Checks a certificate against the trust anchors: the CA certificates (DER or PEM) in one file,
 * or in the files ending in .cer, .crt or .pem of a folder, named by {@link #setTrustAnchors}.
 * Whether a certificate is valid is read from its dates; there is no online (OCSP or CRL)
 * look-up.
 */
public class CertificateOnlineStatusValidator {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateOnlineStatusValidator.class);
    /** The code of a certificate that cannot be trusted, the signer error of SignedResourceManager. */
    private static final int INVALID_CODE = 5019;

    private File trustAnchors;

    /**
     * @return the trust anchors in scope that issued the certificate; empty when none did
     */
    public Collection<CACertificate> findTrustAnchors(X509Certificate certificate) {
        List<CACertificate> found = new ArrayList<>();
        for (CACertificate ca : readTrustAnchors()) {
            X509Certificate caCertificate = ca.getCertificate();
            // The name comparison is a quick pre-filter. Only the signature check proves the
            // issue, because subject names can repeat across anchors.
            if (caCertificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal()) && inScope(ca)
                    && issued(caCertificate, certificate)) {
                found.add(ca);
            }
        }
        return found;
    }

    /**
     * @param trustedRootPath names what is checked, in the description's source reference
     * @return null when the certificate and the trust anchors that issued it are valid on the
     *         date, else the reason, as a message key and the common name: "certificate.expired%%CN"
     *         or "certificate.notyetvalid%%CN"
     */
    public ValidationDescription checkValidity(X509Certificate certificate, LocalDate date, String trustedRootPath) {
        // Only the certificate and the anchors that directly issued it are checked. The issuers of
        // those anchors are not followed.
        List<X509Certificate> chain = new ArrayList<>();
        chain.add(certificate);
        findTrustAnchors(certificate).forEach(ca -> chain.add(ca.getCertificate()));
        for (X509Certificate c : chain) {
            String problem = null;
            // Dates are compared as whole days in the system time zone, so a certificate stays
            // valid through its last day.
            if (date.isBefore(toDate(c.getNotBefore()))) {
                problem = "certificate.notyetvalid%%";
            } else if (date.isAfter(toDate(c.getNotAfter()))) {
                problem = "certificate.expired%%";
            }
            // The first problem found is returned, and the certificate itself is checked before
            // its anchors.
            if (problem != null) {
                CertificateInfo info = new CertificateInfo(c);
                return new ValidationDescription(INVALID_CODE, null, problem + info.getSubjectCN(), info.toString(),
                        trustedRootPath, true, null);
            }
        }
        return null;
    }

    /**
     * @return whether a trust anchor takes part in the checks; all do here
     */
    protected boolean inScope(CACertificate ca) {
        return true;
    }

    private static LocalDate toDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }

    private static boolean issued(X509Certificate ca, X509Certificate certificate) {
        try {
            // verify throws on a wrong key or a bad signature. Any such failure means this anchor
            // did not issue the certificate.
            certificate.verify(ca.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }

    private List<CACertificate> readTrustAnchors() {
        List<CACertificate> anchors = new ArrayList<>();
        // Without anchors none is found, so only the certificate's own dates are checked.
        if (trustAnchors == null) {
            LOGGER.warn("No trust anchors set");
            return anchors;
        }
        // The name filter ignores case, so ".CER" counts. listFiles gives null when the folder
        // cannot be listed.
        File[] files = trustAnchors.isDirectory()
                ? trustAnchors.listFiles((dir, name) -> name.matches("(?i).*\\.(cer|crt|pem)"))
                : new File[] { trustAnchors };
        for (File file : files == null ? new File[0] : files) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                // One file may hold several certificates, and each becomes its own anchor.
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(in)) {
                    anchors.add(new CACertificate((X509Certificate) c));
                }
            } catch (IOException | GeneralSecurityException e) {
                // An unreadable file is skipped so that the other anchors still count.
                LOGGER.warn("Trust anchor {} not read: {}", file, e.getMessage());
            }
        }
        return anchors;
    }

    /**
     * @param path a folder with CA certificates, or one file with one or more of them
     */
    public void setTrustAnchors(String path) {
        // The files are read again on every check, so changes in the folder take effect without
        // setting the path again.
        this.trustAnchors = new File(path);
    }
}
