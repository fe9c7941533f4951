package nl.dorvolio.zorgttp.pvm.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.Properties;

/**
 * The application's data folder and the user's properties in it ({@code pvm.properties}).
 */
public class PropertiesUtil {
    public static final String USER_PROPERTIES = "pvm.properties";

    /**
     * Files are resolved on each call, so setAppDataDir affects every later load.
     */
    private String appDataDir = new File(System.getProperty("user.home"), ".pvm").getPath();
    /** Whether a run may send its delivery to the PVG; switched off for this session only. */
    private boolean pvgTryToSend = true;

    public String getAppDataDir() {
        return appDataDir;
    }

    public void setAppDataDir(String appDataDir) {
        this.appDataDir = appDataDir;
    }

    /**
     * @param file the properties file, or null for the user's properties in the data folder.
     * @return the properties; empty when the file does not exist.
     */
    public Properties loadUserProperties(File file) throws IOException {
        File f = file != null ? file : new File(appDataDir, USER_PROPERTIES);
        Properties properties = new Properties();
        // A missing file is not an error, and the caller gets empty properties.
        if (f.isFile()) {
            try (InputStream in = Files.newInputStream(f.toPath())) {
                properties.load(in);
            }
        }
        return properties;
    }

    /**
     * Makes the user properties file (the given one, or the one in the data folder) when it is not
     * there yet, before a run sends.
     * @return its properties.
     */
    public Properties createPvgProperties(File file) throws IOException {
        File f = file != null ? file : new File(appDataDir, USER_PROPERTIES);
        if (!f.isFile()) {
            // getAbsoluteFile gives a parent even for a bare file name, whose own parent would be
            // null.
            Files.createDirectories(f.getAbsoluteFile().getParentFile().toPath());
            // If the file appears between the check and this call, createFile throws an
            // IOException to the caller.
            Files.createFile(f.toPath());
        }
        return loadUserProperties(f);
    }

    /**
     * @param filename a properties file in the data folder
     * @return its properties, or null when the file does not exist
     */
    public Properties loadProperties(String filename) {
        File f = new File(appDataDir, filename);
        if (!f.isFile()) {
            // Null rather than empty properties tells the caller that the file is missing.
            return null;
        }
        try {
            return loadUserProperties(f);
        } catch (IOException e) {
            // Read errors become unchecked here, unlike in loadUserProperties.
            throw new UncheckedIOException("Kan " + f + " niet lezen", e);
        }
    }

    public boolean isPvgTryToSend() {
        return pvgTryToSend;
    }

    public void setPvgTryToSend(boolean pvgTryToSend) {
        this.pvgTryToSend = pvgTryToSend;
    }

    public void saveProperties(Properties properties, File file, String comment) {
        // Replaces the whole file, and the parent folder must already exist.
        try (OutputStream out = Files.newOutputStream(file.toPath())) {
            properties.store(out, comment);
        } catch (IOException e) {
            throw new UncheckedIOException("Kan " + file + " niet schrijven", e);
        }
    }
}
