package nl.dorvolio.zorgttp.pvm.service.formulas;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

import nl.dorvolio.zorgttp.pvm.service.formulas.impl.ISO_8859_1NameNormalizationRulesImpl;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.MD5Impl;

import org.apache.commons.lang3.StringUtils;

/**
 * String and hash helpers in an xBase style, used to build the basis of a pseudonym and to hash
 * it.
 * <p>
 * {@link #md5(String)} needs {@link #setMd5(MD5Impl)} and {@link #normalizeName(String, String)}
 * needs the name rules and the character normalizer to be set first.
 */
public class Formulas {
    private MD5Impl md5;
    private ISO_8859_1NameNormalizationRulesImpl nameNormalisationRules;
    private CharacterNormalizer characterNormalizer;

    /**
     * The text is encoded as ISO-8859-1 before it is hashed, the character set the name rules
     * are written for; a character outside ISO-8859-1 is hashed as '?'.
     * @param text the text to hash.
     * @return the MD5 of the text as 32 upper-case hexadecimal characters.
     */
    public String md5(String text) {
        // Throws NullPointerException if setMd5 was not called. The 16-byte digest becomes 32 hex
        // characters.
        return HexFormat.of().withUpperCase().formatHex(this.md5.digest(text.getBytes(StandardCharsets.ISO_8859_1)));
    }

    /**
     * @param text the text to hash.
     * @return the same hash as {@link #md5(String)}, in lower case.
     */
    public String notUpperMD5(String text) {
        return md5(text).toLowerCase(Locale.ROOT);
    }

    /**
     * @param data the bytes to hash.
     * @return the 32 byte SHA3-256 digest of the bytes.
     */
    public byte[] sha3(byte[] data) {
        try {
            // A platform without SHA3-256 gives an unchecked exception, so callers need not
            // declare one.
            return MessageDigest.getInstance("SHA3-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA3-256 is supposed to be around", e);
        }
    }

    /**
     * @return the first n characters of the text, or the whole text if it is shorter.
     */
    public String left(String text, int n) {
        // A null text gives null, and a negative n gives an empty string.
        return StringUtils.left(text, n);
    }

    /**
     * @return the last n characters of the text, or the whole text if it is shorter.
     */
    public String right(String text, int n) {
        return StringUtils.right(text, n);
    }

    /**
     * Right justifies the text: pads it with spaces on the left to n characters. A longer text
     * is returned whole.
     */
    public String rJust(String text, int n) {
        // rJust("12", 5) gives "   12". A null text gives null.
        return StringUtils.leftPad(text, n);
    }

    /**
     * Left justifies the text: pads it with spaces on the right to n characters. A longer text
     * is cut to its first n characters.
     */
    public String lJust(String text, int n) {
        // lJust("ABCDEF", 3) gives "ABC" and lJust("AB", 4) gives "AB  ". A null text stays null.
        return left(StringUtils.rightPad(text, n), n);
    }

    /**
     * @return the text without leading and trailing blanks.
     */
    public String allTrim(String text) {
        // Removes every character with code 32 or lower at both ends, not only spaces. Null stays
        // null.
        return StringUtils.trim(text);
    }

    /**
     * @return the text in upper case.
     */
    public String upper(String text) {
        // Locale.ROOT gives the same result on every machine; under a Turkish locale 'i' would
        // become a dotted capital I.
        return StringUtils.upperCase(text, Locale.ROOT);
    }

    /**
     * @return n blanks.
     */
    public String space(int n) {
        // A negative n gives an empty string.
        return StringUtils.repeat(' ', n);
    }

    /**
     * Maps the characters of the name with the character normalizer, then applies the name
     * rules.
     * @param upperTrimmedName the name, in upper case and trimmed.
     * @param genderCode the gender: "1" (male), "2" (female) or "9" (unknown).
     * @return the normalized name.
     */
    public String normalizeName(String upperTrimmedName, String genderCode) {
        // Characters are mapped before the rules run; otherwise the final A-Z filter would drop an
        // accented letter instead of keeping its base letter. Both collaborators must be set.
        return this.nameNormalisationRules.normalize(this.characterNormalizer.normalize(upperTrimmedName), genderCode);
    }

    public void setMd5(MD5Impl md5) {
        this.md5 = md5;
    }

    public void setNameNormalisationRules(ISO_8859_1NameNormalizationRulesImpl nameNormalisationRules) {
        this.nameNormalisationRules = nameNormalisationRules;
    }

    public void setCharacterNormalizer(CharacterNormalizer characterNormalizer) {
        this.characterNormalizer = characterNormalizer;
    }
}
