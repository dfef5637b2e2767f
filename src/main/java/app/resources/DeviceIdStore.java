package app.resources;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

import java.util.ArrayList;
import java.util.List;

// The ids this device is known by: its ANDROID_ID.
public class DeviceIdStore {
    // the permission the device id may need; the activity asks for it with this request code
    public static final int PERMISSION_REQUEST_CODE = 200;
    private static final String PERMISSION = Manifest.permission.READ_PHONE_STATE;

    private final Context context;

    public DeviceIdStore(Context context) {
        this.context = context;
    }

    @SuppressLint("HardwareIds")
    public List<String> getDeviceIds() {
        List<String> ids = new ArrayList<>();
        String id = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (id != null && !id.trim().isEmpty()) {
            ids.add(id.trim());
        }
        return ids;
    }

    public boolean hasDeviceIds() {
        return !getDeviceIds().isEmpty();
    }

    // runtime permissions exist from Android 6
    public boolean isPermissionRequired() {
        return Build.VERSION.SDK_INT >= 23;
    }

    public boolean hasPermission(PermissionHelper helper) {
        return helper.hasPermission(PERMISSION);
    }

    public void requestPermission(PermissionHelper helper) {
        helper.requestPermission(PERMISSION, PERMISSION_REQUEST_CODE);
    }
}
