/*
 * Stand-in for the ZorgTTP core library's certificate helpers, which cannot be had here: only
 * the members that PVM calls, written from their callers.
 */
package nl.zorgttp.core.util.securityutil;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.HexFormat;
import java.util.List;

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

    /**
     * @return the SHA-1 fingerprint of the encoded certificate, as upper-case hex pairs joined by
     *         colons, for example {@code AB:CD:01:...}
     */
    public static String fingerprintSHA1(X509Certificate certificate)
            throws NoSuchAlgorithmException, CertificateEncodingException {
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
        return HexFormat.ofDelimiter(":").withUpperCase().formatHex(digest);
    }

    /**
     * @param type the keystore type, such as "PKCS12"
     * @return the keystore read from the file and opened with the password
     */
    public KeyStore getKeyStore(String type, String path, String password) throws IOException, GeneralSecurityException {
        KeyStore keyStore = KeyStore.getInstance(type);
        try (InputStream in = Files.newInputStream(Path.of(path))) {
            keyStore.load(in, password == null ? null : password.toCharArray());
        }
        return keyStore;
    }

    /**
     * @return the certificate of the keystore's only entry
     * @throws KeyStoreException when the keystore holds no entry or more than one
     */
    public Certificate getSingleCertificate(KeyStore keyStore) throws KeyStoreException {
        List<String> aliases = Collections.list(keyStore.aliases());
        if (aliases.size() != 1) {
            throw new KeyStoreException("Expected one entry in the keystore, found " + aliases.size());
        }
        return keyStore.getCertificate(aliases.getFirst());
    }
}
