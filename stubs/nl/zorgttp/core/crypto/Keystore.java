/*
 * Stand-in for the ZorgTTP core library's keystore type, which cannot be had here: only the
 * members that PVM and the CMS stand-ins call, written from their callers.
 */
package nl.zorgttp.core.crypto;

import java.security.PrivateKey;
import java.security.cert.Certificate;

/**
 * A private key with its certificate: the party that signs, or that decrypts what was
 * encrypted for its certificate.
 */
public interface Keystore {
    Certificate getCertificate();

    PrivateKey getPrivateKey();
}
