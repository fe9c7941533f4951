/*
 * Loads every text once, at construction, and answers lookups from memory. Placeholder values are
 * filled in at lookup time, so a text reflects the values set by then.
 */
package nl.dorvolio.zorgttp.pvm.i18n;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import nl.zorgttp.core.i18n.ITranslator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Texts for the user and the reports, read from a UTF-8 properties resource on the class path.
 * A text may refer to a placeholder value as {@code ${name}}.
 */
public class Translator implements ITranslator {
    private static final Logger LOGGER = LoggerFactory.getLogger(Translator.class);

    private final Properties texts = new Properties();
    private final Map<String, String> placeholders = new ConcurrentHashMap<>();

    public Translator() {
        String resource = "i18n/translations.properties";
        try (InputStream in = Translator.class.getClassLoader().getResourceAsStream(resource)) {
            if (in == null) {
                // A missing resource makes construction fail, in the same way as an unreadable
                // one.
                throw new IllegalArgumentException("Vertalingen niet gevonden: " + resource);
            }
            // Read through a UTF-8 reader, because Properties.load on a bare stream would decode
            // it as ISO-8859-1.
            texts.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalArgumentException("Vertalingen niet leesbaar: " + resource, e);
        }
    }

    /**
     * @return the text, or the key itself when there is no text for it.
     */
    @Override
    public String getText(String key) {
        String text = texts.getProperty(key);
        if (text == null) {
            LOGGER.warn("No translation for '{}'", key);
            return key;
        }
        return fillPlaceholders(text);
    }

    @Override
    public String getTextOrDefault(String key, String def) {
        String text = texts.getProperty(key);
        // Unlike getText, a missing key is not logged, and the default is returned without its
        // placeholders being filled.
        return text == null ? def : fillPlaceholders(text);
    }

    @Override
    public boolean isTranslationAvailable(String key) {
        return texts.containsKey(key);
    }

    @Override
    public void setPlaceholderValue(String name, String value) {
        // ConcurrentHashMap rejects a null name or value with a NullPointerException.
        placeholders.put(name, value);
    }

    private String fillPlaceholders(String text) {
        for (Map.Entry<String, String> e : placeholders.entrySet()) {
            // This is plain text replacement for each known name: with file set to a.csv, "Bestand
            // ${file}" becomes "Bestand a.csv"; a ${name} with no value stays as written.
            text = text.replace("${" + e.getKey() + "}", e.getValue());
        }
        return text;
    }
}
