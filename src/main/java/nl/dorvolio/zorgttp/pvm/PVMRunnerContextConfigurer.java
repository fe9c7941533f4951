package nl.dorvolio.zorgttp.pvm;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import nl.dorvolio.zorgttp.pvm.util.PropertiesUtil;

/**
 * Loads the user properties and hands them to every listener bound to it.
 */
public class PVMRunnerContextConfigurer {
    private final List<PropertiesChangedListener> listeners = new ArrayList<>();
    private PropertiesUtil propertiesUtil;
    private Properties userProperties;

    public synchronized void bindPropertyChangeListener(PropertiesChangedListener listener) {
        listeners.add(listener);
        listener.notifyNewProperties(getUserProperties());
    }

    private Properties getUserProperties() {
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
