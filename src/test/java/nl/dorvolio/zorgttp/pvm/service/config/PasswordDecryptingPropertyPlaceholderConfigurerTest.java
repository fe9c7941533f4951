/*
 * Encrypts a value the way the configurer reads it, with the IV first and the AES/CBC ciphertext
 * after it, all base64-encoded after encrypted:. It checks that convert decrypts the value only
 * when the key property is set and the key is expected, and that it otherwise returns the value
 * unchanged.
 */
package nl.dorvolio.zorgttp.pvm.service.config;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Hex;
import org.junit.jupiter.api.Test;

class PasswordDecryptingPropertyPlaceholderConfigurerTest {

    private static final String KEY = "6d2f0c9a41b87e35d0a4c6e1f9b3527a";

    @Test
    void decryptsExpectedKeysAndPassesTheRest() throws Exception {
        // Sixteen ASCII bytes, the IV length that the configurer takes from the front of the
        // decoded data.
        byte[] iv = "0123456789abcdef".getBytes(StandardCharsets.US_ASCII);
        Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Hex.decodeHex(KEY), "AES"),
                new IvParameterSpec(iv));
        byte[] encrypted = cipher.doFinal("geheim".getBytes(StandardCharsets.UTF_8));
        byte[] value = new byte[iv.length + encrypted.length];
        System.arraycopy(iv, 0, value, 0, iv.length);
        System.arraycopy(encrypted, 0, value, iv.length, encrypted.length);
        String stored = "encrypted:" + Base64.getEncoder().encodeToString(value);

        PasswordDecryptingPropertyPlaceholderConfigurer configurer = new PasswordDecryptingPropertyPlaceholderConfigurer();
        configurer.setExpectedCryptedKeys(List.of("passwd"));
        // Without the key no value is decrypted.
        assertEquals(stored, configurer.convert("passwd", stored));
        // The key is read from the system property on each convert call, so setting it after the
        // configurer was built takes effect.
        System.setProperty("pvm.password.key", KEY);
        try {
            assertEquals("geheim", configurer.convert("passwd", stored));
            assertEquals(stored, configurer.convert("user", stored));
            assertEquals("plain", configurer.convert("passwd", "plain"));
            // Underscores are not in the base64 alphabet, so decoding throws, and convert logs a
            // warning and returns the value as it is.
            assertEquals("encrypted:ENCRYPTED_PASSWORD_PLACEHOLDER", configurer.convert("passwd", "encrypted:ENCRYPTED_PASSWORD_PLACEHOLDER"));
        } finally {
            // The key is cleared in finally so it does not carry over into other tests running in
            // the same JVM.
            System.clearProperty("pvm.password.key");
        }
    }
}
