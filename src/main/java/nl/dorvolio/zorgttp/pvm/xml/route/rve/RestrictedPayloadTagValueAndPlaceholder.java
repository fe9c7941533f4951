package nl.dorvolio.zorgttp.pvm.xml.route.rve;

import java.util.HashMap;
import java.util.Map;

import nl.dorvolio.zorgttp.pvm.xml.conversion.ParsedPayloadField;

import org.apache.commons.lang3.StringUtils;

/**
 * Parsed form of a restricted payload field tag: <code>vault:tag:key</code> with an optional
 * <code>:c</code> suffix holding a single placeholder character.
 */
public class RestrictedPayloadTagValueAndPlaceholder {

    /**
     * Static cache shared by all instances and threads; HashMap with computeIfAbsent is not
     * synchronized. It grows by one entry per distinct full tag.
     */
    private static final Map<String, RestrictedPayloadTagValueAndPlaceholder> tags = new HashMap<>();
    private static final String KEYWORD = "vault";
    private static final int KEYWORD_LENGTH = KEYWORD.length();

    /**
     * Part of the tag after the keyword, up to the next colon.
     */
    String tag;
    /**
     * Rest of the tag, without the optional placeholder suffix.
     */
    String key;
    /**
     * Optional placeholder character; when null the default character is used.
     */
    String placeholder;

    /**
     * @return true if the field tag marks restricted payload
     */
    public static boolean isRestrictedPayloadField(ParsedPayloadField parsedPayloadField) {
        // Requires at least one character after "vault:"; "vault:" alone or "vaultX..." is not
        // restricted.
        return parsedPayloadField.getTag().startsWith(KEYWORD)
                && parsedPayloadField.getTag().length() > KEYWORD_LENGTH + 1
                && parsedPayloadField.getTag().charAt(KEYWORD_LENGTH) == ':';
    }

    /**
     * Parse tag or cache retrieve.
     */
    public static String[] forField(ParsedPayloadField parsedPayloadField, String defaultCharacter) {
        RestrictedPayloadTagValueAndPlaceholder placeholderInfo = find(parsedPayloadField.getTag());
        String maskedValue = parsedPayloadField.getMaskedValue();
        // Order of the result: tag, key, masked value, placeholder text. Callers index into this
        // array.
        return new String[]{placeholderInfo.tag, placeholderInfo.key, maskedValue,
                placeholderInfo.getPlaceholderTextFor(maskedValue, defaultCharacter)};
    }

    private String getPlaceholderTextFor(String text, String defaultCharacter) {
        if (text == null) {
            return null;
        }
        if (text.isEmpty()) {
            return "";
        }
        // The mask has the same length as the value, e.g. "1234" with placeholder "*" gives
        // "****".
        return StringUtils.repeat(null == placeholder ? defaultCharacter : placeholder, text.length());
    }

    private static RestrictedPayloadTagValueAndPlaceholder find(String fullTag) {
        // Parsing happens once per distinct full tag; later calls reuse the cached result.
        return tags.computeIfAbsent(fullTag, RestrictedPayloadTagValueAndPlaceholder::tagToValue);
    }

    private static RestrictedPayloadTagValueAndPlaceholder tagToValue(String fullTag) {
        // vault:xxx:key:\/
        RestrictedPayloadTagValueAndPlaceholder result = new RestrictedPayloadTagValueAndPlaceholder();
        result.tag = fullTag.substring(KEYWORD_LENGTH + 1); // xxx:key:\/
        // When the rest has no colon, indexOf gives -1, so key becomes the whole rest and tag
        // becomes an empty string.
        int colonIndex = result.tag.indexOf(':');
        result.key = result.tag.substring(colonIndex + 1); // 'key:\/'
        result.tag = result.tag.substring(0, colonIndex);

        // placeholder
        int length = result.key.length();
        // Only a single character after the last colon counts as placeholder, e.g. "xxx:key:*"
        // gives key "key" and placeholder "*"; "key:**" keeps the whole as key. Length above 2
        // keeps a non-empty key.
        if (length > 2 && result.key.charAt(length - 2) == ':') {
            result.placeholder = result.key.substring(length - 1);
            result.key = result.key.substring(0, length - 2);
        }
        return result;
    }

}
