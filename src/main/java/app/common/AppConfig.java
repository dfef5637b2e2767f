package app.common;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.common.config.settings.Setting;

import java.util.List;

// The app: its name, package, storage folder, settings and definition.
public class AppConfig {
    private final String appName;
    private final String appPackageName;
    private final String storageFolder;
    private final String directory;
    private final List<Setting> settings;
    private final AppDefinition appDefinition;

    public AppConfig(String appName, String appPackageName, String storageFolder, String directory,
                     List<Setting> settings, AppDefinition appDefinition) {
        this.appName = appName;
        this.appPackageName = appPackageName;
        this.storageFolder = storageFolder;
        this.directory = directory;
        this.settings = settings;
        this.appDefinition = appDefinition;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppPackageName() {
        return appPackageName;
    }

    public AppDefinition getAppDefinition() {
        return appDefinition;
    }

    public List<Setting> getSettings() {
        return settings;
    }

    // The app's storage folder under the root
    public String getPath(String root) {
        // No separator is added or removed: root "files" and folder "bible" give "files/bible",
        // and a root ending in "/" gives a double slash.
        return root + "/" + storageFolder;
    }

    // Where a file can be found online: a URL with %filename% in it
    public String getDirectory() {
        return directory;
    }

    // the active network if it is connected, else null
    public static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing connectivity service is treated the same as having no network.
        NetworkInfo info = (manager != null) ? manager.getActiveNetworkInfo() : null;
        // An active network that is still connecting counts as none.
        return (info != null && info.isConnected()) ? info : null;
    }

    public static boolean isWifiConnected(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        // False both when nothing is connected and when the connected network is not Wi-Fi.
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
