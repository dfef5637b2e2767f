package app.resources;

import android.Manifest;
import android.app.Activity;

import androidx.core.app.ActivityCompat;

import lib.app.core.android.common.Permissions;
import lib.app.core.shared.common.media.MediaSource;

public class PermissionHelper {
    private final Activity activity;

    public PermissionHelper(Activity activity) {
        this.activity = activity;
    }

    public boolean hasPermission(String permission) {
        return Permissions.isGranted(activity, permission);
    }

    // the answer comes to the activity's onRequestPermissionsResult with this request code
    public void requestPermission(String permission, int requestCode) {
        ActivityCompat.requestPermissions(activity, new String[]{permission}, requestCode);
    }

    // true when the source's files can be used now; else asks for the storage permission they need
    public boolean checkAccess(MediaSource source, int requestCode) {
        String permission;
        switch (source.getType()) {
            case FOLDER:
                permission = Manifest.permission.READ_EXTERNAL_STORAGE;
                break;
            case DOWNLOAD:
            case FCBH:
                permission = Manifest.permission.WRITE_EXTERNAL_STORAGE;
                break;
            default:
                return true;
        }
        boolean granted = hasPermission(permission);
        if (!granted) {
            requestPermission(permission, requestCode);
        }
        return granted;
    }
}
