/*
 * Stand-in for the ZorgTTP core library's certificate checker, which cannot be had here:
 * only the members that PVM calls, written from its callers. The real checker also asks
 * OCSP responders and CRLs whether a certificate is revoked; this one has no network and
 * checks only the validity dates, so it never returns REVOKED_OCSP or REVOKED_CRL.
 */
package nl.zorgttp.core.certificatechecker;

import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Tells whether a certificate may be used now.
 */
public class CertificateChecker {
    private static final Logger LOGGER = LoggerFactory.getLogger(CertificateChecker.class);

    /**
     * Outcome of a check. The descriptions are Dutch and complete a sentence such as
     * "Het certificaat ... is verlopen".
     */
    public enum Status {
        VALID("geldig"),
        INVALID("ongeldig"),
        NOTYETVALID("nog niet geldig"),
        EXPIRED("verlopen"),
        REVOKED_OCSP("ingetrokken (volgens OCSP)"),
        REVOKED_CRL("ingetrokken (volgens CRL)");

        private final String description;

        Status(String description) {
            this.description = description;
        }

        public String getDescription() {
            return description;
        }
    }

    /**
     * @param certificate may be null, which gives INVALID
     * @return the status at the current time
     */
    public Status validate(X509Certificate certificate) {
        Status status;
        if (certificate == null) {
            status = Status.INVALID;
        } else {
            try {
                certificate.checkValidity();
                status = Status.VALID;
            } catch (CertificateExpiredException e) {
                status = Status.EXPIRED;
            } catch (CertificateNotYetValidException e) {
                status = Status.NOTYETVALID;
            }
        }
        LOGGER.debug("Certificate {}: {}", certificate == null ? null : certificate.getSubjectX500Principal(), status);
        return status;
    }
}
