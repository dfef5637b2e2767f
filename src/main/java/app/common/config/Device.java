package app.common.config;

// A device allowed to run the app, and its user.
public class Device {
    /**
     * Matched case-insensitively by Devices.findDevice.
     */
    private final String id;
    private final String userId;

    public Device(String id, String userId) {
        this.id = id;
        this.userId = userId;
    }

    public String getId() {
        return id;
    }

    public String getUserId() {
        return userId;
    }
}
