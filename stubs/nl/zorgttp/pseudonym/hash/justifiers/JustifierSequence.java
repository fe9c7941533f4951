/*
 * Stand-in for the ZorgTTP pseudonym library's justifier sequence, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.justifiers;

import java.util.List;

/**
 * A {@link MultiJustifier} configured as a sequence: the justifiers are applied in list order.
 */
public class JustifierSequence extends MultiJustifier {

    public void setSequence(List<Justifier> sequence) {
        setJusties(sequence);
    }
}
