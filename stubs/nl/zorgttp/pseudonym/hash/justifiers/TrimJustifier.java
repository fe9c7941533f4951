/*
 * Stand-in for the ZorgTTP pseudonym library's trim justifier, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

import org.apache.commons.lang3.StringUtils;

/**
 * Removes leading and trailing blanks; null stays null.
 */
public class TrimJustifier implements Justifier {

    @Override
    public String justify(String value) {
        return StringUtils.trim(value);
    }
}
