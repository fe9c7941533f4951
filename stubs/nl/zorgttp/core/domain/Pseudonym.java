/*
 * Stand-in for the ZorgTTP core library's pseudonym, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.domain;

/**
 * A pseudonym as the generators write it: an optional "[label]", a prefix of two characters, the
 * generation, the type and the value.
 */
public interface Pseudonym {

    /**
     * @return true if the value is blank, as for a record whose fields were missing or invalid.
     */
    boolean isEmpty();

    /**
     * @return the prefix, for example "OS".
     */
    String getPrefix();
}
