/*
 * Stand-in for the ZorgTTP pseudonym library's justifier, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

/**
 * Brings a field value into the form in which it is hashed or compared, for example trimmed or
 * padded to a fixed width.
 */
@FunctionalInterface
public interface Justifier {

    /**
     * @param value the value, may be null.
     * @return the justified value.
     */
    String justify(String value);
}
