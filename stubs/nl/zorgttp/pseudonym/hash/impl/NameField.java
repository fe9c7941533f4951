/*
 * Stand-in for the ZorgTTP core library's name field, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.impl;

/**
 * Helpers for the name field of a record.
 */
public class NameField {

    /**
     * Normalizes a gender code, with the same logic as DisGeneratorNGGV.normalizeGender: a value
     * contained in "1mM" gives "1", a value contained in "2vVF" gives "2", and any other value is
     * returned unchanged. Because "contained in" is tested, "" gives "1".
     * @param gender the gender code, not null.
     * @return "1", "2" or the gender as given.
     */
    public static String normalizeGender_1M_2VF(String gender) {
        if ("1mM".contains(gender)) return "1";
        if ("2vVF".contains(gender)) return "2";
        return gender;
    }
}
