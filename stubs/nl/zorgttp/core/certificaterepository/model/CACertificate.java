/*
 * Stand-in for the ZorgTTP core library's CA certificate model, which cannot be had here: only
 * the member that PVM calls.
 */
package nl.zorgttp.core.certificaterepository.model;

import java.security.cert.X509Certificate;

/**
 * The certificate of a certificate authority.
 */
public class CACertificate {
    private final X509Certificate certificate;

    public CACertificate(X509Certificate certificate) {
        this.certificate = certificate;
    }

    public X509Certificate getCertificate() {
        return certificate;
    }
}
