package app.resources;

import android.content.Intent;

import app.resources.analytics.AnalyticsTracker;
import lib.app.core.android.common.FileStorage;
import lib.app.core.android.common.MediaApplication;

import org.renvaren.app.lib.common.AppContext;

public class BaseApplication extends MediaApplication implements AppContext {

    // the process starts with the activity it launches in front
    private boolean inForeground = true;
    /**
     * -1 marks no pending result, so -1 itself cannot be stored as a request code.
     */
    private int pendingRequestCode = -1;
    private DeviceIdStore deviceIdStore;
    private final UserManager userManager = new UserManager();
    private final AnalyticsTracker analytics = new AnalyticsTracker();

    // who uses the app: the user of the device found in the access config
    public static class UserManager {
        private String currentUser;

        public void setCurrentUser(String userId) {
            currentUser = userId;
        }
    }

    public boolean isInForeground() {
        return inForeground;
    }

    /**
     * A single flag, not a count; it stays right because the outgoing activity pauses before the
     * next one resumes.
     */
    public void onActivityResumed() {
        inForeground = true;
    }

    public void onActivityPaused() {
        inForeground = false;
    }

    // a permission granted while no activity was in front is handled when one resumes
    public void setPendingPermissionResult(int requestCode) {
        pendingRequestCode = requestCode;
    }

    public boolean hasPendingPermissionResult() {
        return pendingRequestCode != -1;
    }

    public int getPendingRequestCode() {
        return pendingRequestCode;
    }

    public void clearPendingPermissionResult() {
        pendingRequestCode = -1;
    }

    public DeviceIdStore getDeviceIdStore() {
        if (deviceIdStore == null) {
            // Created on first use and then reused.
            deviceIdStore = new DeviceIdStore(this);
        }
        return deviceIdStore;
    }

    public UserManager getUserManager() {
        return userManager;
    }

    // the launcher activity of the manifest
    public Class<?> getMainActivityClass() {
        Intent intent = getPackageManager().getLaunchIntentForPackage(getPackageName());
        // Null when the package has no launcher activity or its class cannot be loaded.
        return intent != null ? loadClass(intent.getComponent().getClassName()) : null;
    }

    // an activity of the app's package by its name without "Activity" ("Intro" -> IntroActivity); null if absent
    public Class<?> getActivityClass(String target) {
        // The activity must sit directly in the package named by getPackageName(); a wrong name
        // gives null, not an exception.
        return loadClass(getPackageName() + "." + target + "Activity");
    }

    private Class<?> loadClass(String name) {
        try {
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    @Override
    public AnalyticsTracker getAnalytics() {
        return analytics;
    }

    @Override
    public String getRoot() {
        return FileStorage.appFolder(this);
    }
}
