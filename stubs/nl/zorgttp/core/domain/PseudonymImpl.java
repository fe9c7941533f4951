/*
 * Stand-in for the ZorgTTP core library's pseudonym, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.domain;

import org.apache.commons.lang3.StringUtils;

/**
 * Reads a pseudonym such as "[D]OS1B3F2A...": the label in brackets is skipped, then come two
 * characters of prefix, one of generation, one of type, and the value.
 */
public class PseudonymImpl implements Pseudonym {
    private final String prefix;
    private final String value;

    public PseudonymImpl(String pseudonym) {
        String rest = pseudonym.startsWith("[") ? pseudonym.substring(pseudonym.indexOf(']') + 1) : pseudonym;
        this.prefix = StringUtils.left(rest, 2);
        this.value = StringUtils.substring(rest, 4);
    }

    @Override
    public boolean isEmpty() {
        return StringUtils.isBlank(this.value);
    }

    @Override
    public String getPrefix() {
        return this.prefix;
    }
}
