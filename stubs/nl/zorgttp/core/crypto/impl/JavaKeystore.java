/*
 * Stand-in for the ZorgTTP core library's PKCS#12 keystore, which cannot be had here: only the
 * members that PVM calls, written from its callers, handing on to the JDK's KeyStore.
 */
package nl.zorgttp.core.crypto.impl;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.util.Collections;

import nl.zorgttp.core.crypto.Keystore;

/**
 * The first private key entry of a PKCS#12 file, with its certificate.
 */
public class JavaKeystore implements Keystore {
    private PrivateKey privateKey;
    private Certificate certificate;

    public JavaKeystore() {
    }

    public JavaKeystore(String p12Path, String password) throws IOException {
        try (InputStream in = new FileInputStream(p12Path)) {
            init(in, password);
        }
    }

    /**
     * @throws IOException when the file cannot be read, the password is wrong, or it holds no key
     */
    public void init(InputStream in, String password) throws IOException {
        char[] pw = password == null ? null : password.toCharArray();
        try {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, pw);
            for (String alias : Collections.list(store.aliases())) {
                if (store.isKeyEntry(alias)) {
                    privateKey = (PrivateKey) store.getKey(alias, pw);
                    certificate = store.getCertificate(alias);
                    return;
                }
            }
        } catch (GeneralSecurityException e) {
            throw new IOException("Keystore niet leesbaar: " + e.getMessage(), e);
        }
        throw new IOException("Keystore bevat geen sleutel");
    }

    @Override
    public Certificate getCertificate() {
        return certificate;
    }

    @Override
    public PrivateKey getPrivateKey() {
        return privateKey;
    }
}
