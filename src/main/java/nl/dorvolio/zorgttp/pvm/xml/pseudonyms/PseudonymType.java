package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

/**
 * The kinds of pseudonym a generator can make; a destination announces the ones it supports by
 * their OTIS label.
 */
public enum PseudonymType {
    SHA,
    ZORGTTP;

    public String getOtisLabel() {
        // The label is the constant's name, so renaming a constant changes its label.
        return name();
    }
}
