/*
 * Finds the launcher activity the package manager gives for the app's own package, builds it as a
 * device would start it, and prints its class, the application class, the title and each drawer
 * item's title. It asserts nothing, so it fails only if starting throws, the launch intent is
 * null, or the activity lacks a NavigationView with the nav_view ID.
 */
package org.renvaren.app.android.scripture;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.Menu;

import com.google.android.material.navigation.NavigationView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Starts the manifest's launcher activity as a device would and prints its first screen:
// mvn -q test -Dtest=AppStart
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // asSubclass throws a ClassCastException if the launcher class is not an Activity.
        Class<? extends Activity> type = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(type, launch).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("Started " + type.getName() + " in " + app.getClass().getName());
        System.out.println("Title: " + activity.getTitle());
        Menu menu = ((NavigationView) activity.findViewById(R.id.nav_view)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            System.out.println("Drawer item: " + menu.getItem(i).getTitle());
        }
    }
}
