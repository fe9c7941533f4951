/*
 * Stand-in for the ZorgTTP pseudonym library's DIS character normalizer, which cannot be had
 * here: only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.pseudonym.hash.formulas.impl;

import nl.dorvolio.zorgttp.pvm.service.formulas.CharacterNormalizer;
import nl.dorvolio.zorgttp.pvm.service.formulas.impl.DefaultCharacterNormalizerImpl;

/**
 * The character normalizer of the DIS generators, which read names from fixed-position files:
 * each character gives one character. An accented letter becomes its base letter, as with the
 * default normalizer, and a letter that the default spells out becomes the first letter of that
 * spelling ("Æ" gives "A", "ß" gives "s").
 */
public class DisCharacterNormalizerImpl implements CharacterNormalizer {
    private final CharacterNormalizer defaultNormalizer = new DefaultCharacterNormalizerImpl();

    @Override
    public String normalize(String text) {
        StringBuilder result = new StringBuilder(text.length());
        text.codePoints().forEach(c -> {
            String mapped = this.defaultNormalizer.normalize(Character.toString(c));
            // A combining mark on its own maps to nothing.
            if (!mapped.isEmpty()) {
                result.append(mapped.charAt(0));
            }
        });
        return result.toString();
    }
}
