package app.resources.analytics;

// The analytics service itself is not rebuilt here: once started, the tracker writes each
// event to the log (tag "Analytics") in its place.

import android.content.Context;
import android.util.Log;

import app.common.AppConfig;

import org.renvaren.app.lib.common.analytics.AnalyticsEventShareContent;

public class AnalyticsTracker {
    private static final String TAG = "Analytics";

    private String appName = "";
    private boolean started = false;

    public void init(Context context, AppConfig config) {
        appName = config.getAppName();
    }

    public void start() {
        started = true;
        Log.i(TAG, appName + ": started");
    }

    public boolean isEnabled() {
        return started;
    }

    public void track(AnalyticsEventShareContent event) {
        if (started) {
            Log.i(TAG, appName + ": " + event);
        }
    }
}
