/*
 * Static helpers for the text layout of generated pseudonyms. Both wrap methods put a bracketed
 * DRM label in front only when a label is given.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.Assert;

/**
 * Utility class to provide behavior related to physical format of generated pseudonyms
 */
public class GeneratorFormat {
    private static final Logger LOGGER = LoggerFactory.getLogger(GeneratorFormat.class);

    public static void validateDrmLabel(String label) throws IllegalStateException {
        try {
            // Null is accepted. Otherwise at least one ASCII letter, digit or underscore is
            // required: "ab_1" passes, while "" and "a-b" fail.
            Assert.state(label == null || label.matches("[a-zA-Z_0-9]+"), "provided drmLabel does not match a-zA-Z_0-9");
        } catch (IllegalStateException e) {
            LOGGER.error("configuration: non valid values found: {}", e.getMessage());
            throw e;
        }
    }

    public static String wrap(String drmlabel, String prefix, String generation, String type, String output) {
        // Label "X", prefix "AB", generation "2", type "C" and output "q" give "[X]AB2Cq".
        return (drmlabel == null ? "" : "[" + drmlabel + "]") + prefix + generation + type + output;
    }

    public static String wrap(String drmlabel, String pseudonym) {
        return (drmlabel == null ? "" : "[" + drmlabel + "]") + pseudonym;
    }
}
