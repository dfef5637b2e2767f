/*
 * Checks what ScriptureActivity does as it starts: the title, drawer menu and colours taken from
 * the config, the interface language's direction, the listed-device and permission-check access
 * modes, the trial period, menu links, messages and display modes. ShadowConfigReader replaces
 * ConfigReader.load, so a test can change values in the shipped config.json before the real parser
 * reads them; ScreensTest uses the same shadow. Its edit field is static, so reset clears it
 * before each test, and each test sets it before starting the activity that must read it.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.Spanned;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.common.components.CustomTypefaceSpan;
import org.renvaren.app.android.scripture.ScriptureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.nio.charset.StandardCharsets;
import java.util.List;

import app.common.AppDefinition;
import app.common.ConfigReader;
import app.common.config.menu.MenuEntry;
import app.resources.fragments.Message;
import app.resources.fragments.MessageDialogFragment;
import app.resources.util.UiUtils;
import lib.app.core.shared.common.util.StringUtils;

// ScriptureActivity as the manifest starts it, on the shipped config or on that config with a
// few values changed before the activity reads it.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.common", shadows = StartTest.ShadowConfigReader.class)
public class StartTest {
    /**
     * A change applied to the parsed config JSON; the JSONException it may throw passes out of
     * load, which declares Exception.
     */
    interface Edit {
        void apply(JSONObject config) throws JSONException;
    }

    // the shipped config.json, changed by `edit` before the real reader parses it
    @Implements(ConfigReader.class)
    public static class ShadowConfigReader {
        /**
         * Shared by every activity started during the test run; null means the config is used as
         * shipped.
         */
        static Edit edit;

        /**
         * Reads config.json from the assets as UTF-8, applies the edit if one is set, and passes
         * the re-serialized JSON to ConfigReader.parse, so the edited config goes through the same
         * parsing as the shipped one.
         */
        @Implementation
        public static ConfigReader load(Context context) throws Exception {
            JSONObject json = new JSONObject(new String(context.getAssets().open("config.json").readAllBytes(), StandardCharsets.UTF_8));
            if (edit != null) {
                edit.apply(json);
            }
            return ConfigReader.parse(context, json.toString());
        }
    }

    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Clears the edit left by a previous test, so each test starts from the shipped config.
     */
    @Before
    public void reset() {
        ShadowConfigReader.edit = null;
    }

    private ScriptureActivity start() {
        ScriptureActivity activity = Robolectric.buildActivity(ScriptureActivity.class).setup().get();
        idle();
        return activity;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Idles, then returns the message fragment attached under Fragment-Message, or null when no
     * message is shown.
     */
    private static MessageDialogFragment message(ScriptureActivity activity) {
        idle();
        return (MessageDialogFragment) activity.getSupportFragmentManager().findFragmentByTag("Fragment-Message");
    }

    private static String text(MessageDialogFragment fragment, int id) {
        return ((TextView) fragment.requireView().findViewById(id)).getText().toString();
    }

    /**
     * Clicks the message's OK button and idles so its callback and dismissal have run.
     */
    private static void ok(MessageDialogFragment fragment) {
        fragment.requireView().findViewById(R.id.message_ok).performClick();
        idle();
    }

    private void setDeviceId(String id) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, id);
    }

    /**
     * With the shipped config: the action bar title is the app name, the interface is unlocked,
     * each menu entry becomes a drawer item in the same order with its English title, an icon
     * exactly when it has an image, and a typeface span; settings and share follow, and drawer and
     * status bar colours come from the ui.drawer and ui.bar.status styles.
     */
    @Test
    public void startShowsTheConfigsNameMenuAndStyles() {
        ScriptureActivity activity = start();
        AppDefinition definition = activity.getAppConfig().getAppDefinition();
        assertEquals(activity.getAppConfig().getAppName(), activity.getSupportActionBar().getTitle().toString());
        assertFalse(activity.isInterfaceReadOnly());

        Menu menu = activity.getNavigationView().getMenu();
        List<MenuEntry> entries = definition.getMenuEntries();
        // Only the config's entries are compared by position; the settings and share items come
        // after them and are checked by ID.
        for (int i = 0; i < entries.size(); i++) {
            MenuItem item = menu.getItem(i);
            assertEquals(entries.get(i).getTitle("en"), item.getTitle().toString());
            assertEquals(entries.get(i).hasImage(), item.getIcon() != null);
            // The cast fails if a title is a plain string; the first character must carry a
            // CustomTypefaceSpan.
            assertTrue(((Spanned) item.getTitle()).getSpans(0, 1, CustomTypefaceSpan.class).length > 0);
        }
        assertEquals("Settings", menu.findItem(R.id.menu_settings).getTitle().toString());
        assertEquals("Share", menu.findItem(R.id.menu_share).getTitle().toString());
        assertNull(menu.findItem(R.id.menu_users)); // any device: no code, no users

        // The expected colour is parsed with the same UiUtils call, so the check follows the
        // config rather than fixed colours.
        assertEquals(UiUtils.parseColor(definition.getStylePropertyValue("ui.drawer", "background-color"), 0),
                ((ColorDrawable) activity.getNavigationView().getBackground()).getColor());
        DrawerLayout drawer = activity.findViewById(R.id.drawer_layout);
        assertEquals(UiUtils.parseColor(definition.getStylePropertyValue("ui.bar.status", "background-color"), 0),
                ((ColorDrawable) drawer.getStatusBarBackgroundDrawable()).getColor());
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
    }

    /**
     * With ar stored as the interface language before start, the layout is right to left and the
     * first drawer item carries the entry's Arabic title.
     */
    @Test
    public void rightToLeftInterfaceLanguageTurnsTheLayout() {
        // commit writes at once, so the value is stored before the activity starts.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("interface-language", "ar").commit();
        ScriptureActivity activity = start();
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        MenuEntry first = activity.getAppConfig().getAppDefinition().getMenuEntries().get(0);
        assertEquals(first.getTitle("ar"), activity.getNavigationView().getMenu().getItem(0).getTitle().toString());
    }

    /**
     * restricted-devices mode: the first ID opens with no message and unlocked, so the shipped
     * config must list it; another ID gets a message naming the ID in two-character groups, stays
     * locked, and OK finishes the activity.
     */
    @Test
    public void restrictedDevicesOpenOnlyForAListedDevice() throws Exception {
        ShadowConfigReader.edit = config -> config.getJSONObject("access").put("mode", "restricted-devices");
        setDeviceId("a1b2c3d4e5f60718");
        ScriptureActivity listed = start();
        assertNull(message(listed));
        assertFalse(listed.isInterfaceReadOnly());

        // Only the device ID changes; the edit stays set, so the mode is still restricted-devices.
        setDeviceId("99887766554433aa");
        // turned before the message is read: it shows again
        ScriptureActivity other = Robolectric.buildActivity(ScriptureActivity.class).setup().recreate().get();
        idle();
        MessageDialogFragment denied = message(other);
        assertTrue(text(denied, R.id.message_text).contains(StringUtils.groupCharacters("99887766554433aa", 2)));
        assertTrue(other.isInterfaceReadOnly());
        ok(denied);
        assertTrue(other.isFinishing());
    }

    /**
     * With permission-check on, start explains the phone-state permission in a message, asks for
     * it with request code 200 once OK is clicked, and stays locked until a granted result
     * arrives.
     */
    @Test
    public void permissionCheckExplainsAsksAndGoesOn() {
        ShadowConfigReader.edit = config -> config.getJSONObject("access").put("permission-check", true);
        setDeviceId("a1b2c3d4e5f60718");
        ScriptureActivity activity = start();
        MessageDialogFragment explain = message(activity);
        assertEquals(activity.getAccessConfig().getStrings().translate("Access_Explain_Permission"), text(explain, R.id.message_text));
        ok(explain);
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(200, request.requestCode);
        assertEquals(Manifest.permission.READ_PHONE_STATE, request.requestedPermissions[0]);
        assertTrue(activity.isInterfaceReadOnly());

        // Grants the permission to the shadow application as well as reporting it in the result,
        // so a later check of the permission also passes.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        activity.onRequestPermissionsResult(200, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        idle();
        assertFalse(activity.isInterfaceReadOnly());
    }

    /**
     * Trial enabled with a start date long past: with exit-on-expiry false the ended message shows
     * once and the app keeps running; with the shipped exit setting the app finishes after OK, and
     * also when recreated before OK; a start date of today shows no message.
     */
    @Test
    public void trialMessageShowsOnceAndClosesTheAppWhenItHasEnded() {
        ShadowConfigReader.edit = config -> config.getJSONObject("trial").put("enabled", true).put("exit-on-expiry", false);
        // A fixed start date far enough back that the assertions expect the trial to have ended on
        // any day the test runs.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start-date", "2000-01-01").commit();
        ScriptureActivity stays = start();
        MessageDialogFragment trial = message(stays);
        assertEquals("The trial period has ended.", text(trial, R.id.message_text));
        ok(trial);
        // A second check after OK shows no message, so it appears only once.
        stays.checkTrialExpiry();
        assertNull(message(stays));
        assertFalse(stays.isFinishing());

        // Only enabled is set; exit-on-expiry keeps its shipped value, which the assertions expect
        // to close the app.
        ShadowConfigReader.edit = config -> config.getJSONObject("trial").put("enabled", true);
        ScriptureActivity exits = start();
        ok(message(exits));
        assertTrue(exits.isFinishing());
        // turning the device before the message is read: the app closes all the same
        exits = Robolectric.buildActivity(ScriptureActivity.class).setup().recreate().get();
        assertTrue(exits.isFinishing());

        // Today's date in the same pattern as start-date, so the trial has just begun.
        String today = new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("start-date", today).commit();
        ScriptureActivity within = start();
        assertNull(message(within));
        assertFalse(within.isInterfaceReadOnly());
    }

    @Test
    public void menuEntriesOpenTheirLinks() {
        ShadowConfigReader.edit = config -> config.getJSONArray("menu").put(new JSONObject().put("type", "link")
                .put("title", new JSONObject().put("en", "Site")).put("link", new JSONObject().put("en", "example.org")));
        ScriptureActivity activity = start();
        // checkActivities(true) makes startActivity throw for an intent no app resolves, so every
        // target must first be registered with resolve.
        shadowOf(activity.getApplication()).checkActivities(true);
        String web = "https://renvaren.example.org/en", facebook = "https://www.facebook.com/renvaren";
        String market = "market://details?id=org.renvaren.app.android.scripture", page = "fb://page/100000000000001";
        // The page URI is left out here, so item 2 falls back to its web link until it is
        // registered below.
        for (String uri : new String[]{web, "http://example.org", facebook, market}) {
            resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(uri)));
        }
        resolve(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+441632960000")));
        Menu menu = activity.getNavigationView().getMenu();

        assertEquals(web, tap(activity, menu, 0).getDataString());
        Intent dial = tap(activity, menu, 1);
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+441632960000", dial.getDataString());
        assertEquals(facebook, tap(activity, menu, 2).getDataString());
        assertEquals(market, tap(activity, menu, 3).getDataString());
        assertEquals("http://example.org", tap(activity, menu, 4).getDataString());

        resolve(new Intent(Intent.ACTION_VIEW, Uri.parse(page)));
        assertEquals(page, tap(activity, menu, 2).getDataString());
    }

    // an app on the device opens the intent
    private void resolve(Intent intent) {
        // Registers a ResolveInfo for exactly this intent with the package manager shadow; the
        // package and class names need not exist, only resolving matters.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "viewer";
        info.activityInfo.name = "viewer.Viewer";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * Clears earlier started intents, selects the item at this position, and returns the intent it
     * started, or null if none.
     */
    private static Intent tap(ScriptureActivity activity, Menu menu, int index) {
        shadowOf(activity).clearNextStartedActivities();
        menu.performIdentifierAction(menu.getItem(index).getItemId(), 0);
        return shadowOf(activity).getNextStartedActivity();
    }

    /**
     * showMessage, showAlert and showInfo each put up the message fragment, showInfo with its
     * title hidden; showDialog shows a progress bar that setMessageProgress fills, and OK runs its
     * callback and closes it; displayMessage and dismissMessage show and close a Message.
     */
    @Test
    public void messagesShowRunTheirCallbackAndMoveTheirBar() {
        ScriptureActivity activity = start();
        activity.showMessage("Title", "one");
        assertEquals("Title", text(message(activity), R.id.message_title));
        activity.showAlert("Alert", "two");
        assertEquals("two", text(message(activity), R.id.message_text));
        activity.showInfo("three");
        assertEquals(View.GONE, message(activity).requireView().findViewById(R.id.message_title).getVisibility());

        // A one-element array lets the lambda set a flag that the test can read.
        boolean[] closed = {false};
        activity.showDialog("", "four", () -> closed[0] = true, false);
        MessageDialogFragment fragment = message(activity);
        activity.setMessageProgress(40);
        ProgressBar bar = fragment.requireView().findViewById(R.id.message_progress);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(40, bar.getProgress());
        ok(fragment);
        assertTrue(closed[0]);
        assertFalse(activity.isMessageShown());

        activity.displayMessage(new Message("", "five"));
        assertEquals("five", text(message(activity), R.id.message_text));
        activity.dismissMessage();
        idle();
        assertFalse(activity.isMessageShown());
    }

    /**
     * Analytics is off with the shipped config and on once the edit sets analytics true. The
     * display methods reach the window: non-immersive sets FLAG_FORCE_NOT_FULLSCREEN, immersive
     * sets the hide-navigation and immersive flags, setFullscreenOn clears hide-navigation, and
     * the action bar hides and shows again.
     */
    @Test
    public void displayModesReachTheWindowAndAnalyticsStarts() {
        assertFalse(((BaseApplication) start().getApplication()).getAnalytics().isEnabled());
        ShadowConfigReader.edit = config -> config.put("analytics", true);
        ScriptureActivity activity = start();
        assertTrue(((BaseApplication) activity.getApplication()).getAnalytics().isEnabled());

        activity.setFullscreenMode();
        assertFalse(activity.isNotFullscreen());
        activity.setNonImmersive();
        assertTrue(activity.isNotFullscreen());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN) != 0);
        View decor = activity.getWindow().getDecorView();
        activity.setImmersiveMode();
        // The mask keeps only the two flags checked, so other system UI flags may have any value.
        assertEquals(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE,
                decor.getSystemUiVisibility() & (View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE));
        activity.setFullscreenOn();
        assertEquals(0, decor.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        activity.hideActionBar();
        assertFalse(activity.isActionBarShowing());
        activity.showActionBar();
        // Advances the clock one second so any delayed work showActionBar posts has run before the
        // check.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(1));
        assertTrue(activity.isActionBarShowing());
    }
}
