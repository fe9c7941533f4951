/*
 * Stand-in for the ZorgTTP core library's prefix helper, which cannot be had here. Which prefixes
 * belong to the pseudonyms of the ministry (VWS) is that library's data; this stand-in knows none,
 * so no prefix counts as one. None of the generators of PVM makes such a pseudonym.
 */
package nl.zorgttp.core.util;

/**
 * Helpers for pseudonym prefixes.
 */
public class PseudonymPrefixUtil {

    /**
     * @param prefix the prefix of a pseudonym.
     * @return true if pseudonyms with this prefix carry an encoded payload of the ministry (VWS);
     * here always false.
     */
    public static boolean isVwsPseudonymPrefix(String prefix) {
        return false;
    }
}
