package nl.dorvolio.zorgttp.pvm.service.formulas.impl;

import java.text.Normalizer;

import nl.dorvolio.zorgttp.pvm.service.formulas.CharacterNormalizer;

/**
 * The default character normalizer: maps the accented letters of ISO-8859-1 to their base
 * letters ("É" to "E", "Ç" to "C", "Ñ" to "N") and spells out the letters that have no base
 * letter ("Æ" to "AE", "Ø" to "O", "ß" to "ss", "Ð" to "D", "Þ" to "TH"). The case of a letter
 * is kept; every other character is left as it is.
 */
public class DefaultCharacterNormalizerImpl implements CharacterNormalizer {

    @Override
    public String normalize(String text) {
        // The canonical decomposition splits an accented letter into its base letter and
        // combining marks; the marks are then dropped.
        String result = Normalizer.normalize(text, Normalizer.Form.NFD).replaceAll("\\p{M}", "");
        // Æ, Ø, ß, Ð and Þ have no canonical decomposition, so NFD leaves them whole and they are
        // spelled out here. Both cases are listed because case is kept.
        return result
                .replace("Æ", "AE").replace("æ", "ae")
                .replace("Ø", "O").replace("ø", "o")
                .replace("ß", "ss")
                .replace("Ð", "D").replace("ð", "d")
                .replace("Þ", "TH").replace("þ", "th");
    }
}
