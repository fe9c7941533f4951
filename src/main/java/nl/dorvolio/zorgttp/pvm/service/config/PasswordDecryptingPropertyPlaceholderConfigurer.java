package nl.dorvolio.zorgttp.pvm.service.config;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.DecoderException;
import org.apache.commons.codec.binary.Hex;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.PropertyPlaceholderConfigurer;

/**
 * Placeholder configurer that decrypts values of the form {@code encrypted:<base64>}: the base64
 * text holds a 16-byte IV followed by the AES-128/CBC/PKCS5Padding encryption of the UTF-8 value,
 * under the key in the system property {@code pvm.password.key} (32 hex digits; without it no
 * value can be decrypted). The README shows how to make such a value.
 * <p>
 * Other values pass unchanged, and so do encrypted values of keys that are not expected when
 * expected keys are set. A value that cannot be decrypted is passed on unchanged, with a
 * warning: the callers go on with what they get, and the server that checks it refuses it.
 */
@SuppressWarnings("deprecation")
public class PasswordDecryptingPropertyPlaceholderConfigurer extends PropertyPlaceholderConfigurer {
    private static final Logger LOGGER = LoggerFactory.getLogger(PasswordDecryptingPropertyPlaceholderConfigurer.class);
    private static final String PREFIX = "encrypted:";

    private List<String> expectedCryptedKeys;

    public PasswordDecryptingPropertyPlaceholderConfigurer() {
    }

    /**
     * @param ignoreUnresolvablePlaceholders whether a placeholder without a value is left as it is
     */
    public PasswordDecryptingPropertyPlaceholderConfigurer(boolean ignoreUnresolvablePlaceholders) {
        setIgnoreUnresolvablePlaceholders(ignoreUnresolvablePlaceholders);
    }

    public void setExpectedCryptedKeys(List<String> expectedCryptedKeys) {
        this.expectedCryptedKeys = expectedCryptedKeys;
    }

    public String convert(String key, String value) {
        if (value == null || !value.startsWith(PREFIX) || (expectedCryptedKeys != null && !expectedCryptedKeys.contains(key))) {
            return value;
        }
        try {
            byte[] data = Base64.getDecoder().decode(value.substring(PREFIX.length()));
            Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(Hex.decodeHex(System.getProperty("pvm.password.key", "")), "AES"),
                    new IvParameterSpec(data, 0, 16));
            return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException | GeneralSecurityException | DecoderException e) {
            LOGGER.warn("The value of '{}' cannot be decrypted and is passed on as it is: {}", key, e.getMessage());
            return value;
        }
    }

    @Override
    protected String convertProperty(String propertyName, String propertyValue) {
        return convert(propertyName, propertyValue);
    }
}
