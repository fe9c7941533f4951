/*
 * Stand-in for the ZorgTTP pseudonym library's regular-expression justifier, which cannot be had
 * here: only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

/**
 * Removes the first part of a value that matches a regular expression: match "::.*" gives "b"
 * for "b::hash". A value without a match, and null, are left as they are.
 */
public class RegExReplaceFirstJustifier implements Justifier {
    private String match;

    @Override
    public String justify(String value) {
        return value == null ? null : value.replaceFirst(this.match, "");
    }

    public void setMatch(String match) {
        this.match = match;
    }
}
