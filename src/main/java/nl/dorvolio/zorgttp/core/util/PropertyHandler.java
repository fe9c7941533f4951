package nl.dorvolio.zorgttp.core.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Properties;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small properties file in a folder, read when made, over the given defaults. Failing to read
 * or store it is logged, not thrown: the properties only remember the user's last choices.
 */
public class PropertyHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(PropertyHandler.class);

    private final File file;
    private final Properties properties;
    private final String comment;

    public PropertyHandler(String dir, String fileName, Properties defaults, String comment) {
        this.file = new File(dir, fileName);
        this.properties = new Properties(defaults);
        this.comment = comment;
        // A missing file is not an error; the handler then starts from the defaults alone.
        if (file.isFile()) {
            try (InputStream in = Files.newInputStream(file.toPath())) {
                properties.load(in);
            } catch (IOException e) {
                LOGGER.warn("Cannot read {}: {}", file, e.getMessage());
            }
        }
    }

    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    public String getProperty(String key, String def) {
        // def is returned only when neither the file nor the defaults hold the key.
        return properties.getProperty(key, def);
    }

    public void setProperty(String key, String value) {
        properties.setProperty(key, value);
    }

    /**
     * Writes the properties that were set or read, not the defaults.
     */
    public void storeProperties() {
        try {
            // Parent folders are made first, so a fresh install can store into a folder that does
            // not exist yet.
            Files.createDirectories(file.getParentFile().toPath());
            try (OutputStream out = Files.newOutputStream(file.toPath())) {
                properties.store(out, comment);
            }
        } catch (IOException e) {
            LOGGER.warn("Cannot store {}: {}", file, e.getMessage());
        }
    }
}
