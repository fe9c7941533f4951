package nl.dorvolio.zorgttp.pvm;

import java.util.Properties;

/**
 * Told the user properties whenever they are (re)loaded.
 */
public interface PropertiesChangedListener {
    /**
     * Each call passes the whole set, not only changed keys.
     */
    void notifyNewProperties(Properties properties);
}
