/*
 * Holds the access settings parsed from the config: the mode, PIN, code length, allowed devices,
 * access strings and the key and algorithm for access codes. The access-code key is the only field
 * that can change after construction, through setAccessCodeKey.
 */
package app.common.config;

import app.common.util.Translations;

import java.util.Properties;

// Who may use the app and how access codes are made.
public class AccessConfig {
    private final AccessMode accessMode;
    private final String pin;
    private final int codeLength;
    private String accessCodeKey;
    private final boolean permissionCheckEnabled;
    private final Devices devices;
    private final Translations strings;
    /**
     * Built for each instance; only "access-code-algorithm" is set here, to the given algorithm or
     * "B" when none is given.
     */
    private final Properties properties = new Properties();

    public AccessConfig(AccessMode accessMode, String pin, int codeLength, String accessCodeKey,
                        String algorithm, boolean permissionCheckEnabled, Devices devices,
                        Translations strings) {
        this.accessMode = accessMode;
        this.pin = pin;
        this.codeLength = codeLength;
        this.accessCodeKey = accessCodeKey;
        this.permissionCheckEnabled = permissionCheckEnabled;
        this.devices = devices;
        this.strings = strings;
        properties.setProperty("access-code-algorithm", algorithm != null ? algorithm : "B");
    }

    public AccessMode getAccessMode() {
        return accessMode;
    }

    public String getPin() {
        return pin;
    }

    public int getCodeLength() {
        return codeLength;
    }

    public boolean hasAccessCodeKey() {
        // Null and empty both count as having no key.
        return accessCodeKey != null && !accessCodeKey.isEmpty();
    }

    public void setAccessCodeKey(String key) {
        this.accessCodeKey = key;
    }

    // The key that encodes a device id into digits
    public String getEncoderKey() {
        return accessCodeKey;
    }

    public boolean isPermissionCheckEnabled() {
        return permissionCheckEnabled;
    }

    public Devices getDevices() {
        return devices;
    }

    public Translations getStrings() {
        return strings;
    }

    public Properties getProperties() {
        return properties;
    }
}
