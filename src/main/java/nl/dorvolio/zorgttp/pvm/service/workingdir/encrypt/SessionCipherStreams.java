/*
 * Builds AES-CTR stream wrappers around caller streams, with the key chosen by a logical file
 * name. The encrypt side writes a fresh 16-byte IV in front of the ciphertext, and the decrypt
 * side reads it back. Decrypting needs the same logical name, or the bytes come out wrong without
 * any error. Both sides go through cipher, which derives the file key from the session key.
 */
package nl.dorvolio.zorgttp.pvm.service.workingdir.encrypt;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts the files of the working directory with a key that lives only as long as this
 * session: what is left on disk after the program stops cannot be read. Each logical file name
 * gets its own key, derived from the session key; every stream starts with its random IV.
 */
public class SessionCipherStreams {
    public static final String ENCRYPTED_EXTENSION = ".wdf";
    private static final String TRANSFORMATION = "AES/CTR/NoPadding";
    private static final int IV_LENGTH = 16;
    /**
     * Made once at class load and held only in memory, so a later run cannot decrypt files written
     * by this one.
     */
    private static final byte[] SESSION_KEY = newSessionKey();

    private SessionCipherStreams() {
    }

    public static String addEncryptedExtension(String fileName) {
        return fileName + ENCRYPTED_EXTENSION;
    }

    public static OutputStream cipherEncryptOutputStream(String logicalName, OutputStream out) throws IOException {
        byte[] iv = new byte[IV_LENGTH];
        SecureRandomSingleton.getInstance().nextBytes(iv);
        // The IV is written in the clear ahead of the cipher stream. The caller must close the
        // returned stream so the cipher is finished into out.
        out.write(iv);
        return new CipherOutputStream(out, cipher(Cipher.ENCRYPT_MODE, logicalName, iv));
    }

    public static InputStream cipherDecryptInputStream(String logicalName, InputStream in) throws IOException {
        byte[] iv = in.readNBytes(IV_LENGTH);
        // readNBytes returns fewer bytes only at end of stream, so input shorter than 16 bytes is
        // refused here.
        if (iv.length != IV_LENGTH) {
            throw new IOException("Versleuteld bestand is te kort: " + logicalName);
        }
        return new CipherInputStream(in, cipher(Cipher.DECRYPT_MODE, logicalName, iv));
    }

    private static Cipher cipher(int mode, String logicalName, byte[] iv) throws IOException {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(SESSION_KEY, "HmacSHA256"));
            // HMAC-SHA256 gives 32 bytes, which makes an AES-256 file key, and one name always
            // yields the same key within a run.
            byte[] fileKey = mac.doFinal(logicalName.getBytes(StandardCharsets.UTF_8));
            Cipher cipher = Cipher.getInstance(TRANSFORMATION);
            cipher.init(mode, new SecretKeySpec(fileKey, "AES"), new IvParameterSpec(iv));
            return cipher;
        } catch (GeneralSecurityException e) {
            throw new IOException("Kan versleuteling niet starten", e);
        }
    }

    private static byte[] newSessionKey() {
        try {
            KeyGenerator generator = KeyGenerator.getInstance("AES");
            generator.init(256, SecureRandomSingleton.getInstance());
            return generator.generateKey().getEncoded();
        } catch (GeneralSecurityException e) {
            // Thrown during static initialization, so the class cannot be used at all rather than
            // running with no key.
            throw new IllegalStateException(e);
        }
    }
}
