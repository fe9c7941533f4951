/*
 * Stand-in for the ZorgTTP pseudonym library's upper-case justifier, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

import java.util.Locale;

import org.apache.commons.lang3.StringUtils;

/**
 * Puts a value in upper case; null stays null.
 */
public class ToUpperJustifier implements Justifier {

    @Override
    public String justify(String value) {
        return StringUtils.upperCase(value, Locale.ROOT);
    }
}
