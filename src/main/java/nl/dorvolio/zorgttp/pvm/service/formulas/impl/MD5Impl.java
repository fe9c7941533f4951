package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * The MD5 digest used by {@link nl.dorvolio.zorgttp.pvm.service.formulas.Formulas#md5(String)}.
 */
public class MD5Impl {
    private final MessageDigest digest;

    /**
     * Private, so every instance comes from getInstance with a digest of its own.
     */
    private MD5Impl(MessageDigest digest) {
        this.digest = digest;
    }

    /**
     * Each call gives a new instance with its own digest.
     * @return a new MD5 implementation.
     * @throws NoSuchAlgorithmException if the platform has no MD5.
     */
    public static MD5Impl getInstance() throws NoSuchAlgorithmException {
        return new MD5Impl(MessageDigest.getInstance("MD5"));
    }

    /**
     * Synchronized because a MessageDigest keeps state while it digests and generators may run on
     * several threads.
     * @param data the bytes to digest.
     * @return the 16 byte MD5 digest.
     */
    public synchronized byte[] digest(byte[] data) {
        // digest(data) also resets the MessageDigest, so the next call starts clean.
        return this.digest.digest(data);
    }
}
