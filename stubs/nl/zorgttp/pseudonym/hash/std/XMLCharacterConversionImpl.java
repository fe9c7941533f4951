/*
 * Stand-in for the ZorgTTP core library's XML character conversion, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.std;

/**
 * Checks that a text, such as a name or initials, holds only characters that the name
 * formulas can take: printable characters of ISO-8859-1.
 */
public class XMLCharacterConversionImpl {

    /**
     * @param text the text to check, not null.
     * @return true if every character is printable ISO-8859-1 (0x20-0x7E or 0xA0-0xFF).
     */
    public boolean isValid(String text) {
        return text.chars().allMatch(c -> (c >= 0x20 && c <= 0x7E) || (c >= 0xA0 && c <= 0xFF));
    }
}
