/*
 * Drives each shell screen through ScriptureActivity under Robolectric, changing the access mode
 * of the shipped config through StartTest's ShadowConfigReader before the activity reads it.
 * Helpers start the activity, drain the main looper, find a screen by its fragment tag, type into
 * a field and click a button, so each test reads as a user's steps followed by checks on views,
 * preferences and the activity's read-only flag. The shadow's edit is a static field shared with
 * StartTest, so reset clears it and sets a fixed device ID before every test, and tests call
 * setMode before start.
 */
package app.resources;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.renvaren.app.android.scripture.ScriptureActivity;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

// The shell's screens (access code, register, calculator, users, settings, share), reached
// through ScriptureActivity as the manifest starts it.
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "app.common", shadows = StartTest.ShadowConfigReader.class)
public class ScreensTest {
    /**
     * The Robolectric application, used for the content resolver that holds the device ID and for
     * the default shared preferences the tests read back.
     */
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Runs before each test: clears any config edit an earlier test left in the static shadow
     * field, which would otherwise change the next activity, and gives the device a fixed ID so
     * screens that show or check it see the same value each time.
     */
    @Before
    public void reset() {
        StartTest.ShadowConfigReader.edit = null;
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
    }

    /**
     * Queues an edit that sets access.mode in the config; it acts only when the config is next
     * loaded, which is why the tests call it before start.
     */
    private static void setMode(String mode) {
        StartTest.ShadowConfigReader.edit = config -> config.getJSONObject("access").put("mode", mode);
    }

    /**
     * Builds the activity through create, start, resume and visible, then drains the main looper
     * so fragments and messages posted during start are attached before the test looks for them.
     */
    private static ScriptureActivity start() {
        ScriptureActivity activity = Robolectric.buildActivity(ScriptureActivity.class).setup().get();
        idle();
        return activity;
    }

    /**
     * Runs the tasks queued on the main looper, so posted fragment transactions and click handling
     * have taken effect before an assertion.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Returns the root view of the fragment with this tag, or null when none is attached, which is
     * how the tests check that a screen has closed; it idles first so a pending removal is
     * applied.
     */
    private static View screen(ScriptureActivity activity, String tag) {
        idle();
        Fragment fragment = activity.getSupportFragmentManager().findFragmentByTag(tag);
        return fragment != null ? fragment.requireView() : null;
    }

    /**
     * Starts the activity and selects a drawer item by its menu ID as a tap would; the screen it
     * opens is found afterwards with screen, which idles.
     */
    private static ScriptureActivity open(int menuId) {
        ScriptureActivity activity = start();
        activity.getNavigationView().getMenu().performIdentifierAction(menuId, 0);
        return activity;
    }

    /**
     * Reads a TextView's text; it fails with a ClassCastException if the ID names another kind of
     * view, and with a NullPointerException if the view lacks that ID.
     */
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /**
     * Types into a field, clicks the button and idles, so the screen's response, an error label or
     * its closing, is visible on return.
     */
    private static void enter(View view, int id, String text, int buttonId) {
        ((TextView) view.findViewById(id)).setText(text);
        view.findViewById(buttonId).performClick();
        idle();
    }

    /**
     * Code-required mode: the code dialog shows the device ID grouped in pairs, rejects a wrong
     * code while the interface stays read-only, and on the code the activity computes for this ID
     * closes, unlocks and stores it, so a later start skips the dialog.
     */
    @Test
    public void codeRequiredAcceptsTheCodeAddUserComputesOnce() {
        // A different device ID from the one reset sets, so the grouped display can be checked
        // against a known value.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "99887766554433aa");
        setMode("code-required");
        ScriptureActivity activity = start();
        View dialog = screen(activity, "Fragment-Users-Input-Access-Code");
        assertTrue(text(dialog, R.id.lblDeviceId).contains("99 88 77 66 55 44 33 aa"));
        enter(dialog, R.id.edtCode, "00000000", R.id.btnOk);
        assertEquals(activity.getString(R.string.scr_code_wrong), text(dialog, R.id.lblError));
        assertTrue(activity.isInterfaceReadOnly());

        // The expected code comes from the activity itself, so the test holds for whatever code
        // computeAccessCode derives from the ID.
        String code = activity.computeAccessCode("99887766554433aa");
        enter(dialog, R.id.edtCode, code, R.id.btnOk);
        assertNull(screen(activity, "Fragment-Users-Input-Access-Code"));
        assertFalse(activity.isInterfaceReadOnly());
        // The accepted code is kept under access-code in the default preferences, shared by every
        // activity in the test, which lets the second start below open without asking.
        assertEquals(code, PreferenceManager.getDefaultSharedPreferences(app).getString("access-code", ""));
        ScriptureActivity again = start();
        assertNull(screen(again, "Fragment-Users-Input-Access-Code"));
        assertFalse(again.isInterfaceReadOnly());
    }

    /**
     * Register mode: a name of a single space counts as empty and is refused with that message
     * while the interface stays locked; a real name closes the screen, unlocks, and is remembered,
     * so a second start shows no register screen.
     */
    @Test
    public void registerRefusesAnEmptyNameAndIsRemembered() {
        setMode("register");
        ScriptureActivity activity = start();
        View register = screen(activity, "Fragment-Users-Register");
        enter(register, R.id.edtName, " ", R.id.btnOk);
        assertEquals(activity.getString(R.string.scr_name_empty), text(register, R.id.lblResult));
        assertTrue(activity.isInterfaceReadOnly());

        enter(register, R.id.edtName, "Anna", R.id.btnOk);
        assertNull(screen(activity, "Fragment-Users-Register"));
        assertFalse(activity.isInterfaceReadOnly());
        ScriptureActivity again = start();
        assertNull(screen(again, "Fragment-Users-Register"));
        assertFalse(again.isInterfaceReadOnly());
    }

    /**
     * Calculator mode: the screen evaluates the keys pressed as a calculator while the app stays
     * locked; keying the PIN after clear opens the app, and recreating the activity brings the
     * locked calculator back.
     */
    @Test
    public void calculatorCalculatesAndItsPinOpensTheApp() {
        setMode("calculator");
        // The controller is kept so the same activity can be recreated later, as on a rotation.
        ActivityController<ScriptureActivity> controller = Robolectric.buildActivity(ScriptureActivity.class).setup();
        ScriptureActivity activity = controller.get();
        View calculator = screen(activity, "Fragment-Calculator");
        press(calculator, "12+3=");
        assertEquals("15", text(calculator, R.id.lblDisplay));
        // Keys are applied left to right with no operator precedence: 7×6 is 42, minus 2 is 40,
        // divided by 4 is 10, the value the display must show.
        press(calculator, "7\u00d76-2\u00f74=");
        assertEquals("10", text(calculator, R.id.lblDisplay));
        assertTrue(activity.isInterfaceReadOnly());

        // C clears the display before the digits 1234 are keyed; no = follows them.
        press(calculator, "C1234");
        // Advances the looper clock by half a second, so work the calculator posts with a delay of
        // up to that long has run before the checks.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(screen(activity, "Fragment-Calculator"));
        assertFalse(activity.isInterfaceReadOnly());
        // Once unlocked, a content fragment fills the main frame.
        assertNotNull(activity.getSupportFragmentManager().findFragmentById(R.id.content_frame));
        // turned: the calculator shows again, and the drawer stays locked
        activity = controller.recreate().get();
        assertNotNull(screen(activity, "Fragment-Calculator"));
        assertTrue(activity.isInterfaceReadOnly());
    }

    /**
     * Presses keys one character at a time: findViewsWithText matches any view whose text contains
     * the character, so only buttons whose label is exactly one character are clicked; a character
     * with no such button is skipped without error.
     */
    private static void press(View calculator, String keys) {
        for (char key : keys.toCharArray()) {
            ArrayList<View> views = new ArrayList<>();
            calculator.findViewsWithText(views, String.valueOf(key), View.FIND_VIEWS_WITH_TEXT);
            for (View view : views) {
                if (view instanceof Button && ((Button) view).getText().length() == 1) {
                    view.performClick();
                }
            }
        }
    }

    /**
     * The users screen asks for a PIN; a wrong one shows an error and keeps the add-user button
     * hidden. With the right PIN, adding a device ID gives its eight-character code, and the users
     * list has two rows, the second joining a name and the grouped ID.
     */
    @Test
    public void usersAskForThePinThenAddUsersAndListThem() {
        setMode("code-required");
        ScriptureActivity activity = open(R.id.menu_users);
        View pin = screen(activity, "Fragment-PIN-Entry");
        enter(pin, R.id.edtPin, "4321", R.id.btnOk);
        assertEquals(activity.getString(R.string.scr_pin_wrong), text(pin, R.id.lblError));
        assertEquals(View.GONE, pin.findViewById(R.id.btnAddUser).getVisibility());

        enter(pin, R.id.edtPin, "1234", R.id.btnOk);
        pin.findViewById(R.id.btnAddUser).performClick();
        View add = screen(activity, "Fragment-Users-Add");
        enter(add, R.id.edtName, "0f 1e 2d 3c 4b 5a 69 78", R.id.btnOk); // as the device shows it
        // Entered with spaces, the ID gives the same code as computeAccessCode on the joined ID,
        // so the spaces are dropped before the code is computed.
        assertEquals(activity.computeAccessCode("0f1e2d3c4b5a6978"), text(add, R.id.lblResult));
        assertEquals(8, text(add, R.id.lblResult).length());

        // Popping the back stack returns to the PIN screen, which must be unlocked again before
        // the list can be opened.
        activity.getSupportFragmentManager().popBackStackImmediate();
        pin = screen(activity, "Fragment-PIN-Entry");
        enter(pin, R.id.edtPin, "1234", R.id.btnOk);
        pin.findViewById(R.id.btnUsers).performClick();
        ListView users = (ListView) screen(activity, "Fragment-Users-List");
        assertEquals(2, users.getCount());
        assertEquals("Ben: 0f 1e 2d 3c 4b 5a 69 78", users.getItemAtPosition(1));
    }

    /**
     * The settings list shows each setting's title and value; tapping rows toggles keep-screen-on,
     * sets a time through a time dialog and picks the interface language from a list, which stores
     * the choice and relabels and mirrors the interface without a restart.
     */
    @Test
    public void settingsShowTheirValuesAndStoreTheChoices() {
        ScriptureActivity activity = open(R.id.menu_settings);
        ListView settings = (ListView) screen(activity, "Fragment-Settings");
        assertEquals("Interface language", row(settings, 0, android.R.id.text1));
        assertEquals("English", row(settings, 0, android.R.id.text2));
        assertEquals("Download", row(settings, 2, android.R.id.text2));

        // performItemClick with a null view still calls the item listener with the position and
        // ID; row 1 is keep-screen-on, which sets the window flag and shows the on label.
        settings.performItemClick(null, 1, 1);
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(activity.getString(R.string.scr_on), row(settings, 1, android.R.id.text2));

        settings.performItemClick(null, 3, 3);
        TimePickerDialog time = (TimePickerDialog) dialog(activity, "Fragment-Settings-Time");
        // Choosing 7 hours and 5 minutes shows 07:05: both parts are padded to two digits.
        time.updateTime(7, 5);
        time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals("07:05", row(settings, 3, android.R.id.text2));

        settings.performItemClick(null, 0, 0);
        // Item 1 of the language list stores ar; the settings title, the first drawer item and the
        // layout direction change at once.
        shadowOf((AlertDialog) dialog(activity, "Fragment-Settings-List")).clickOnItem(1);
        idle();
        assertEquals("ar", PreferenceManager.getDefaultSharedPreferences(app).getString("interface-language", ""));
        assertEquals("لغة الواجهة", row(settings, 0, android.R.id.text1));
        assertEquals("الموقع", activity.getNavigationView().getMenu().getItem(0).getTitle().toString());
        assertEquals(View.LAYOUT_DIRECTION_RTL, activity.getWindow().getDecorView().getLayoutDirection());
        settings.performItemClick(null, 0, 0);
        // Item 0 switches back, and the layout returns to left to right.
        shadowOf((AlertDialog) dialog(activity, "Fragment-Settings-List")).clickOnItem(0);
        idle();
        assertEquals(View.LAYOUT_DIRECTION_LTR, activity.getWindow().getDecorView().getLayoutDirection());
    }

    /**
     * Builds the adapter's view for a row with no recycled view, so it reflects the adapter's data
     * now rather than what the list last drew.
     */
    private static String row(ListView list, int index, int id) {
        return text(list.getAdapter().getView(index, null, list), id);
    }

    /**
     * Idles, then returns the Dialog of the DialogFragment with this tag; it throws if the tag
     * names no dialog fragment.
     */
    private static android.app.Dialog dialog(ScriptureActivity activity, String tag) {
        idle();
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    /**
     * Share sends a plain-text link ending with the package's id query, and sends the installed
     * app file through a file provider without asking for storage permission; after a granted
     * permission result, the copy in the cache is as long as the installed file.
     */
    @Test
    public void shareSendsTheLinkAndTheAppFile() throws Exception {
        ScriptureActivity activity = open(R.id.menu_share);
        View share = screen(activity, "Fragment-Share");
        share.findViewById(R.id.btnShareLink).performClick();
        Intent link = sent(activity);
        assertEquals("text/plain", link.getType());
        assertTrue(link.getStringExtra(Intent.EXTRA_TEXT).endsWith("?id=org.renvaren.app.android.scripture"));

        // Android 13 and later grant no storage permission: none is asked for
        share.findViewById(R.id.btnShareApp).performClick();
        assertNull(shadowOf(activity).getLastRequestedPermission());
        // Consumes this send so the next call to sent reads the intent started by the permission
        // result.
        sent(activity);
        // where it was asked for and granted
        activity.onRequestPermissionsResult(203, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        Uri file = sent(activity).getParcelableExtra(Intent.EXTRA_STREAM);
        // The stream URI's authority is the package name followed by .files.
        assertEquals(app.getPackageName() + ".files", file.getAuthority());
        long size = new File(activity.getApplicationInfo().sourceDir).length();
        // The shared file lies in the cache directory under the URI's path, and its length equals
        // that of the installed app file at sourceDir.
        assertEquals(size, new File(app.getCacheDir(), file.getPath()).length());
    }

    /**
     * Takes the next started activity, checks it is a chooser wrapping a send intent, and returns
     * the wrapped intent; getNextStartedActivity removes it from the queue, so each call sees the
     * next one, and if none was started the call fails with a NullPointerException.
     */
    private static Intent sent(ScriptureActivity activity) {
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent intent = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, intent.getAction());
        return intent;
    }
}
