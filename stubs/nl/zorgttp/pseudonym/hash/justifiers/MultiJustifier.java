/*
 * Stand-in for the ZorgTTP pseudonym library's multi justifier, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

import java.util.ArrayList;
import java.util.List;

/**
 * Applies its justifiers in list order, each to the result of the one before: with a trim and
 * then a left pad to 9 with "0", " 12345678 " gives "12345678" and then "012345678".
 */
public class MultiJustifier implements Justifier {
    private List<Justifier> justies = new ArrayList<>();

    @Override
    public String justify(String value) {
        String result = value;
        for (Justifier justifier : this.justies) {
            result = justifier.justify(result);
        }
        return result;
    }

    public void setJusties(List<Justifier> justies) {
        this.justies = justies;
    }
}
