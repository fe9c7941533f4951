package nl.dorvolio.zorgttp.pvm.service.formulas;

/**
 * Maps the characters of a name to the plain letters the name rules work on, for example an
 * accented letter to its base letter.
 */
public interface CharacterNormalizer {

    /**
     * @param text the text to normalize.
     * @return the text with its characters mapped.
     */
    String normalize(String text);
}
