/*
 * An immutable pair of application name and version; PVMRunner stores one in the wizard state,
 * with the manifest version or a development label.
 */
package nl.dorvolio.zorgttp.pvm.core;

/**
 * Name and version of the running application.
 */
public class AppInfo {
    private final String appName;
    private final String appVersion;

    public AppInfo(String appName, String appVersion) {
        this.appName = appName;
        this.appVersion = appVersion;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersion() {
        return appVersion;
    }
}
