/*
 * Device list whose lookup compares ids ignoring case and returns the first match or null.
 */
package app.common.config;

import java.util.ArrayList;

public class Devices extends ArrayList<Device> {
    public Device findDevice(String id) {
        for (Device device : this) {
            if (device.getId().equalsIgnoreCase(id)) {
                return device;
            }
        }
        return null;
    }
}
