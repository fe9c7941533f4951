/*
 * Contract for normalizing a string value, with a boolean onlyAlpha flag.
 */
package nl.dorvolio.zorgttp.pvm.xml.pseudonyms;

public interface GenericNormalizerValue {
    String normalize(String value, boolean onlyAlpha);
}
