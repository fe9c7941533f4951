/*
 * Stand-in for the ZorgTTP core library's certificate helpers, which cannot be had here: only
 * the members that PVM calls, written from their callers.
 */
package nl.zorgttp.core.util.securityutil;

import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;

/**
 * Helpers for certificates.
 */
public class CertificateUtil {
    /**
     * @return true when the certificate names itself as issuer and its own key verifies it
     */
    public static boolean checkSelfSigned(X509Certificate certificate) {
        if (!certificate.getSubjectX500Principal().equals(certificate.getIssuerX500Principal())) {
            return false;
        }
        try {
            certificate.verify(certificate.getPublicKey());
            return true;
        } catch (GeneralSecurityException e) {
            return false;
        }
    }
}
