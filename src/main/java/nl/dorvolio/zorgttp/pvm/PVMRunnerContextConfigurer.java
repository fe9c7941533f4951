/*
 * Gives each bound listener the user properties, which are loaded through PropertiesUtil on the
 * first bind and reused for every later one.
 */
package nl.dorvolio.zorgttp.pvm;

import java.io.IOException;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

/**
 * Loads the user properties once and hands them to each listener as it is bound.
 */
public class PVMRunnerContextConfigurer {
    private PropertiesUtil propertiesUtil;
    private Properties userProperties;

    public synchronized void bindPropertyChangeListener(PropertiesChangedListener listener) {
        listener.notifyNewProperties(getUserProperties());
    }

    private Properties getUserProperties() {
        // A failed load leaves the field null, so the next bind tries again; the lock on bind
        // keeps two first binds from both loading.
        if (userProperties == null) {
            try {
                userProperties = propertiesUtil.loadUserProperties(null);
            } catch (IOException e) {
                throw new IllegalStateException("Gebruikersinstellingen niet leesbaar", e);
            }
        }
        return userProperties;
    }

    public void setPropertiesUtil(PropertiesUtil propertiesUtil) {
        this.propertiesUtil = propertiesUtil;
    }
}
