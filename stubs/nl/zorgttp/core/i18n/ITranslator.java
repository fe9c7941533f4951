/*
 * Stand-in for the ZorgTTP core library's translator interface, which cannot be had here:
 * only the members that PVM calls, written from its callers.
 */
package nl.zorgttp.core.i18n;

/**
 * Looks up user and report texts by key.
 */
public interface ITranslator {
    String getText(String key);

    String getTextOrDefault(String key, String def);

    boolean isTranslationAvailable(String key);

    /**
     * Sets a value that texts refer to as {@code ${name}}.
     */
    void setPlaceholderValue(String name, String value);
}
