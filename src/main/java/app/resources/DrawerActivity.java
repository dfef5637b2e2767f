/*
 * Base activity that hosts a navigation drawer and a single content frame, and gates entry to the
 * app through a configurable access check before the main screen is shown. Subclasses supply the
 * content view, frame id, preferences and splash hook, then call setAppConfig so the style, menu,
 * access and trial settings can be read. checkPermissionsAndAccess picks the flow by access mode:
 * any device, a matching device id, an access code derived from the device id, registration, or a
 * calculator screen. Fragments swap in the content frame while currentScreen tracks the visible
 * screen id. Message dialogs go through one tagged fragment and are dropped while the app is in
 * the background.
 */
package app.resources;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import androidx.annotation.ColorInt;
import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.navigation.NavigationView;

import app.common.AppConfig;
import app.common.AppDefinition;
import app.common.config.AccessConfig;
import app.common.config.AccessMode;
import app.common.config.Device;
import app.common.config.DialogButton;
import app.common.config.ImageInfo;
import app.common.config.LayoutDirection;
import app.common.config.Trial;
import app.common.config.menu.MenuEntry;
import app.common.config.settings.Setting;
import app.common.language.InterfaceLanguage;
import lib.app.core.shared.common.util.StringUtils;
import app.common.util.Translations;
import app.resources.analytics.AnalyticsTracker;
import app.resources.fragments.AccessCodeDialogFragment;
import app.resources.fragments.BaseFragment;
import app.resources.fragments.CalculatorFragment;
import app.resources.fragments.Message;
import app.resources.fragments.MessageDialogFragment;
import app.resources.fragments.MessageListener;
import app.resources.fragments.PinEntryFragment;
import app.resources.fragments.SettingsFragment;
import app.resources.fragments.SettingsListFragment;
import app.resources.fragments.SettingsTimeFragment;
import app.resources.fragments.ShareFragment;
import app.resources.fragments.UsersFragment;
import app.resources.fragments.UsersListFragment;
import app.resources.util.DigitEncoder;
import app.resources.util.UiUtils;

import org.renvaren.app.android.common.audio.AudioPrefs;
import org.renvaren.app.android.common.components.AccessCallback;
import org.renvaren.app.android.common.components.CustomTypefaceSpan;
import org.renvaren.app.android.common.components.LoadingDialog;
import org.renvaren.app.android.common.components.MessageCallback;
import org.renvaren.app.android.common.components.SettingChangeListener;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.EnumSet;
import java.util.Iterator;
import java.util.List;

/**
 * Implements the setting, PIN entry and calculator callbacks itself, so the fragments it creates
 * report back to this activity.
 */
public abstract class DrawerActivity extends AppCompatActivity
        implements SettingChangeListener, PinEntryFragment.Listener, CalculatorFragment.Listener {

    /**
     * Progress dialog made by createProgressDialog; dismissDialog is a no-op until one has been
     * created.
     */
    private LoadingDialog dialog;

    /**
     * Drawer views are null until setupDrawer runs, so the drawer helpers below check for null
     * before use.
     */
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private NavigationView navigationView;

    /**
     * Only tracks what showActionBar, hideActionBar and setActionBarVisible last set; it is not
     * read back from the action bar.
     */
    private boolean actionBarVisible = true;

    /**
     * Most lookups go through getAppState, which yields null while this is unset, so many methods
     * quietly do nothing before setAppConfig.
     */
    private AppConfig appConfig = null;
    /**
     * Set by ensureAppReady from the native-library state and returned by isAuthorized.
     */
    private boolean verified = false;

    /**
     * Grows by one on each replaceFragment, so each back-stack entry gets a distinct name of the
     * form tr-N.
     */
    private int transactionCounter = 0;
    /**
     * Screen id of the content currently shown; 0 means unknown. showCalculator sets 5 and
     * showRegister sets 24, which shouldShowMenu reads.
     */
    private int currentScreen = 0;


    /**
     * Callback from the last checkPermissionsAndAccess call, kept so the check can run again with
     * it once the device-id permission is granted.
     */
    private AccessCallback pendingCallback;

    /**
     * Guards ensureContentView so setContentView runs at most once.
     */
    private boolean contentViewSet = false;

    /**
     * Uses drawerLayout directly, so setupDrawer must have run first; an unparsable colour falls
     * back to black.
     */
    protected void applyStatusBarColor() {
        AppDefinition appState = getAppState();
        if (appState != null) {
            String argb = appState.getStylePropertyValue("ui.bar.status", "background-color");
            if (StringUtils.isNotEmpty(argb)) {
                ColorDrawable drawable = UiUtils.getColorDrawable(argb, Color.BLACK);
                drawerLayout.setStatusBarBackground(drawable);
            }
        }
    }

    /**
     * Applies the direction to the whole decor view and then swaps the home arrow to match; on API
     * levels below 17 nothing changes.
     */
    protected void applyLayoutDirection() {
        // change layout direction
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // getLayoutDirection also stores the result in user settings as a side effect.
            int direction = getLayoutDirection();
            Window window = getWindow();
            View container = window.getDecorView();
            container.setLayoutDirection(direction);
            updateHomeIcon();
        }
    }

    /**
     * Maps the configured layout direction to a View constant, defaulting to left-to-right.
     * FROM_INTERFACE_LANGUAGE gives right-to-left only when the interface language's writing
     * system is right-to-left, and FROM_TEXT defers to getTextDirection. The result is written to
     * the layout-direction user setting whenever app state exists, even on API levels where the
     * switch is skipped.
     */
    protected int getLayoutDirection() {
        AppDefinition appState = getAppState();
        int direction = View.LAYOUT_DIRECTION_LTR;
        if (appState != null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                LayoutDirection layoutDirection = appState.getLayoutDirection();
                if (layoutDirection != null) {
                    switch (layoutDirection) {
                        case RIGHT_TO_LEFT:
                            direction = View.LAYOUT_DIRECTION_RTL;
                            break;
                        case FROM_INTERFACE_LANGUAGE: {
                            InterfaceLanguage interfaceLanguage = appState.getInterfaceLanguage();
                            if (interfaceLanguage != null && interfaceLanguage.getWritingSystem().isRightToLeft()) {
                                direction = View.LAYOUT_DIRECTION_RTL;
                            }
                            break;
                        }
                        case FROM_TEXT:
                            direction = getTextDirection();
                            break;
                        default:
                            break;
                    }
                }
            }
            appState.getUserSettings().putInt("layout-direction", direction);
        }
        return direction;
    }

    /**
     * Returns 0 here, which equals View.LAYOUT_DIRECTION_LTR; subclasses override it to report the
     * direction of their text.
     */
    protected int getTextDirection() {
        return 0;
    }

    @Override
    @SuppressLint("NewApi")
    public View onCreateView(View parent, @NonNull String name, @NonNull Context context, @NonNull AttributeSet attrs) {
        // Delegates unchanged; the override exists only to carry the lint suppression.
        return super.onCreateView(parent, name, context, attrs);
    }

    public boolean isActionBarShown() {
        return actionBarVisible;
    }

    protected void setActionBarVisible(boolean value) {
        actionBarVisible = value;
    }

    protected void setAppConfig(AppConfig value) {
        appConfig = value;
    }

    public AppConfig getAppConfig() {
        return appConfig;
    }

    /**
     * Also true when the drawer has not been set up, since isDrawerOpen then returns false.
     */
    protected boolean isDrawerClosed() {
        return !isDrawerOpen();
    }

    protected void openDrawer() {
        if (drawerLayout != null)
            drawerLayout.openDrawer(GravityCompat.START);
    }

    /**
     * Returns null here. isUserRegistered, saveAccessCode, getAccessCode and checkTrialExpiry call
     * methods on the result directly, so any subclass that reaches those paths must return a real
     * instance.
     */
    protected SharedPreferences getPreferences() {
        return null;
    }

    /**
     * An empty string means no value is stored; hasStoredPin relies on that default.
     */
    protected String getStoredPin() {
        return getAppState().getUserSettings().getString("transaction-pin", "");
    }

    protected boolean hasStoredPin() {
        return StringUtils.isNotEmpty(getStoredPin());
    }

    /**
     * Mode 1 is used by showPinCodeEntry and mode 2 by showPinAuth; the value is passed straight
     * to the fragment.
     */
    protected void showPinEntry(int mode) {
        replaceFragment(PinEntryFragment.newInstance(mode), "Fragment-PIN-Entry");
        // remember the transaction tag of the PIN entry
        getAppState().getUserSettings().putString("transaction-pin", currentTransactionTag());
    }

    /**
     * Runs only when isCodeRequired is true, which needs code-required mode and a stored device id
     * that matches a configured device.
     */
    protected void showUsersList() {
        if (isCodeRequired()) {
            // show users list
            Fragment frag = UsersListFragment.newInstance();
            replaceFragment(frag, "Fragment-Users-List");
            onScreenChanged();
        }
    }

    /**
     * True only when the access mode is CODE_REQUIRED and hasDeviceId finds a match; every other
     * mode returns false. Because hasDeviceId is called, a match also sets the current user.
     */
    protected boolean isCodeRequired() {
        boolean result = false;
        AppDefinition appState = getAppState();
        if (appState != null) {
            AccessConfig appConfig = appState.getAccessConfig();
            AccessMode accessMode = appConfig.getAccessMode();
            if (accessMode == AccessMode.CODE_REQUIRED) {
                // have a device id that matches
                result = hasDeviceId(appConfig);
            }
        }
        return result;
    }

    /**
     * Walks the stored device ids in order and stops at the first one the configured device list
     * knows. When one is found, that device's user becomes the current user in the user manager.
     * An empty or null id list returns false and leaves the current user unchanged.
     */
    private boolean hasDeviceId(AccessConfig appConfig) {
        boolean result = false;
        DeviceIdStore userStore = getUserStore();
        List<String> deviceIds = userStore.getDeviceIds();
        Device device = null;
        if (deviceIds != null && !deviceIds.isEmpty()) {
            for (String deviceId : deviceIds) {
                device = appConfig.getDevices().findDevice(deviceId);
                if (device != null) {
                    result = true;
                    break;
                }
            }
        }
        if (device != null) {
            getAppComponent().getUserManager().setCurrentUser(device.getUserId());
        }
        return result;
    }

    /**
     * Only the first stored id is shown, passed to groupCharacters with a group size of 2; with no
     * ids the text is empty.
     */
    private String getDeviceIdText() {
        DeviceIdStore userStore = getUserStore();
        List<String> deviceIds = userStore.getDeviceIds();
        String result = "";
        if (deviceIds != null && !deviceIds.isEmpty()) {
            result = StringUtils.groupCharacters(deviceIds.get(0), 2);
        }
        return result;
    }

    private DeviceIdStore getUserStore() {
        BaseApplication appComponent = getAppComponent();
        return appComponent.getDeviceIdStore();
    }

    /**
     * PIN entry in mode 2 is shown without the isCodeRequired guard that showPinCodeEntry applies.
     */
    protected void showPinAuth() {
        // show PIN entry for authentication
        showPinEntry(2);
        onScreenChanged();
    }

    /**
     * Closing the dialog finishes the activity, so every error shown this way ends the screen.
     */
    private void showErrorMessage(String message) {
        MessageCallback callback = new MessageCallback() {
            @Override
            public void onClosed() {
                finish();
            }
        };
        showDialog(getAppConfig().getAppName(), message, callback, false);
    }

    /**
     * Registration counts as done when the preferences hold any non-empty value under
     * registered-user-id.
     */
    private boolean isUserRegistered() {
        final String REGISTRATION_ID_KEY = "registered-user-id";
        boolean result = false;
        SharedPreferences preferences = getPreferences();
        String regId = preferences.getString(REGISTRATION_ID_KEY, "");
        if (StringUtils.isNotEmpty(regId)) {
            Log.i("Register", "User already registered");
            result = true;
        }
        return result;
    }

    /**
     * Starts from whether the native renderer is needed at the current API level, then forces
     * false from Lollipop on. The result takes that value unless both brand and manufacturer equal
     * chromium; an empty brand or manufacturer is treated as an empty string.
     */
    private boolean isLegacyDevice() {
        boolean result = false;
        AppDefinition appState = getAppState();
        if (appState != null) {
            boolean required = appState.getFeatureSupport().getNativeRenderer().isRequired(Build.VERSION.SDK_INT);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                required = false;
            }
            String brand = StringUtils.isNotEmpty(Build.BRAND) ? Build.BRAND : "";
            String manufacturer = StringUtils.isNotEmpty(Build.MANUFACTURER) ? Build.MANUFACTURER : "";
            // never required on chromium devices
            if (!brand.equals("chromium") || !manufacturer.equals("chromium")) {
                result = required;
            }
        }
        return result;
    }

    private AppDefinition getAppState() {
        return appConfig != null ? appConfig.getAppDefinition() : null;
    }

    /**
     * Returns false only when a native-library load was attempted and failed; in every other case
     * it returns true. verified is refreshed on each call, so a device that is not legacy and has
     * no loaded library returns true while isAuthorized reports false. A failed load also shows
     * the platform-specific alert from logLoadFailure.
     */
    protected boolean ensureAppReady() {
        boolean result = true;
        if (appConfig != null) {
            AppDefinition appState = getAppState();
            if (appState != null) {
                verified = appState.isNativeLibraryLoaded();
                if (!verified
                    && isLegacyDevice()) {
                    result = getPlatformHelper().loadNativeLibrary(this, appConfig);
                    verified = result;
                    if (!verified) {
                        logLoadFailure();
                    }
                }
            }
        }
        return result;
    }

    /**
     * Pending transactions run first so a message fragment that was just committed can be found by
     * its tag and dismissed. State loss is allowed so this also works after onSaveInstanceState.
     */
    public void dismissMessage() {
        if (!isActivityDestroyed()) {
            getSupportFragmentManager().executePendingTransactions();
            DialogFragment dialog = getMessageFragment();
            if (dialog != null) {
                dialog.dismissAllowingStateLoss();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        // Only the first grant result is checked; any other entries are ignored.
        boolean allGranted = false;

        if (grantResults.length > 0)
            allGranted = grantResults[0] == PackageManager.PERMISSION_GRANTED;

        if (allGranted) {
            // A grant that arrives while the app is in the background is parked on the application
            // object, and onResume replays it.
            BaseApplication appComponent = getAppComponent();
            if (appComponent.isInForeground()) {
                // call permission result handler
                handlePermissionResult(requestCode);
            } else {
                appComponent.setPendingPermissionResult(requestCode);
            }
        }
    }

    /**
     * The device-id permission code repeats the whole access check with the callback saved
     * earlier. Request code 203 is forwarded to the share fragment when one is attached; any other
     * code is ignored.
     */
    protected void handlePermissionResult(int requestCode) {
        if (requestCode == DeviceIdStore.PERMISSION_REQUEST_CODE) {
            checkPermissionsAndAccess(pendingCallback);
        } else if (requestCode == 203) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Share");
            if (fragment != null) {
                ((ShareFragment) fragment).onPermissionGranted();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The app component is marked resumed before the pending result is replayed, and the
        // pending result is cleared before it is handled so a handler that triggers another
        // request does not see the old one.
        BaseApplication appComponent = getAppComponent();
        appComponent.onActivityResumed();
        if (appComponent.hasPendingPermissionResult()) {
            int requestCode = appComponent.getPendingRequestCode();
            appComponent.clearPendingPermissionResult();
            handlePermissionResult(requestCode);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        getAppComponent().onActivityPaused();
    }

    /**
     * With a typeface the title becomes a span over the whole text, while the condensed title
     * keeps the plain string. A null translation becomes an empty title only when a typeface is
     * given; without one the null is passed through unchanged.
     */
    protected void setMenuItemTitle(MenuItem item, String key, Typeface typeface) {
        if (item != null) {
            String text = this.translate(key);
            if (typeface != null) {
                if (text != null) {
                    SpannableString spanString = new SpannableString(text);
                    int size = spanString.length();
                    spanString.setSpan(new CustomTypefaceSpan(typeface), 0, size, 0);
                    item.setTitle(spanString);
                    item.setTitleCondensed(text);
                } else
                    item.setTitle("");
            } else item.setTitle(text);
        }
    }

    /**
     * getContentView must return the inflated layout, since both views are looked up in it; the
     * base version returns null.
     */
    protected void setupDrawer(int drawerLayoutId, int navigationViewId) {

        drawerLayout = getContentView().findViewById(drawerLayoutId);
        navigationView = getContentView().findViewById(navigationViewId);

        drawerToggle = new ActionBarDrawerToggle(
                this,  /* host Activity */
                drawerLayout,         /* DrawerLayout object */
                StringIds.drawer_open, /* "open drawer" for screenreaders */
                StringIds.drawer_close  /* "close drawer" for screenreaders */
        ) {
            @Override
            public void onDrawerClosed(View view) {
                super.onDrawerClosed(view);
            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };

        // The home-as-up indicator starts as a white back arrow; updateHomeIcon later switches it
        // to a forward arrow for right-to-left layouts.
        Drawable img = getTintedDrawable(ResourceIds.ic_arrow_back_black_24dp, Color.WHITE);
        drawerToggle.setHomeAsUpIndicator(img);

        // Registering the toggle as a listener keeps its indicator in step with the drawer as it
        // slides.
        drawerLayout.addDrawerListener(drawerToggle);
    }

    /**
     * Only the first header view is searched, and nothing happens when there is no header or the
     * image view id is absent.
     */
    protected void setHeaderImage(int imageViewId, int imageResId) {
        NavigationView view = getNavigationView();
        if (view != null && view.getHeaderCount() > 0) {
            ImageView imageView = view.getHeaderView(0).findViewById(imageViewId);
            if (imageView != null) {
                imageView.setImageResource(imageResId);
            }
        }
    }

    /**
     * Entries are added in iteration order with id and order both equal to 1000 plus the index, so
     * the third entry gets 1002. Titles use the current interface language code. An entry with
     * images gets the one that findImage returns for a 24 dp square in pixels, or the default
     * image when none fits, loaded from assets.
     */
    protected void addMenuItems(Menu menu, int groupId) {
        AppDefinition appState = getAppState();
        if (appState != null) {
            Iterator<MenuEntry> iterator = appState.getMenuEntries().iterator();
            int index = 0;
            while (iterator.hasNext()) {
                MenuEntry entry = iterator.next();
                String title = entry.getTitle(getInterfaceLanguage().getCode());
                int itemId = index + 1000;
                MenuItem item = menu.add(groupId, itemId, itemId, title);
                if (entry.hasImage()) {
                    int size = getDimensionPx(24);
                    ImageInfo image = entry.getImages().findImage(size, size);
                    if (image == null) {
                        image = entry.getImages().getDefaultImage();
                    }
                    Bitmap bitmap = UiUtils.loadBitmap(getAssets(), image.getFilename());
                    item.setIcon(new BitmapDrawable(getResources(), bitmap));
                }
                index++;
            }
        }
    }

    protected void applyDrawerTheme() {
        AppDefinition appState = getAppState();
        if (appState != null) {
            String drawerAttr = "ui.drawer";
            // The drawer background falls back to white when the style value cannot be parsed.
            int color = UiUtils.parseColor(appState.getStylePropertyValue(drawerAttr, "background-color"), Color.WHITE);
            getNavigationView().setBackgroundColor(color);

            String controlAttr = "ui.drawer.item.text";
            // The checked, unchecked and default states all map to the same colour, so item text
            // and icons do not change colour when selected.
            int[][] states = new int[][]{
                    new int[]{-android.R.attr.state_checked}, // unchecked
                    new int[]{android.R.attr.state_checked},  // checked
                    new int[]{}
            };

            int textColor = UiUtils.parseColor(appState.getStylePropertyValue(controlAttr, "color"), Color.BLACK);

            int[] textColors = new int[]{
                    textColor,
                    textColor,
                    textColor
            };

            int iconColor = UiUtils.parseColor(appState.getStylePropertyValue("ui.drawer.item.icon", "color"), Color.BLACK);

            int[] iconColors = new int[]{
                    iconColor,
                    iconColor,
                    iconColor
            };

            ColorStateList csl = new ColorStateList(states, textColors);
            getNavigationView().setItemTextColor(csl);
            csl = new ColorStateList(states, iconColors);
            getNavigationView().setItemIconTintList(csl);
            // Fonts are applied last so they act on the menu items already present.
            applyMenuFonts();
        }
    }

    /**
     * Screen 5 is set by showCalculator and screen 24 by showRegister; the menu is hidden on both.
     */
    protected boolean shouldShowMenu() {
        return (getCurrentScreen() != 5
                && getCurrentScreen() != 24);
    }

    protected Typeface getTypeface(String attributeName) {
        return getPlatformHelper().getTypeface(getAppConfig(), attributeName, this);
    }

    /**
     * A size of 0 keeps the default text size. Any font percentage other than 100 scales a 14
     * base, so 120 gives 14 * 120 / 100.0 = 16.8. Submenu items are styled before their parent
     * item.
     */
    protected void applyMenuFonts() {
        AppDefinition appState = getAppState();
        if (appState != null) {
            String controlAttr = "ui.drawer.item.text";
            Typeface typeface = getTypeface(controlAttr);
            float size = 0;
            InterfaceLanguage interfaceLanguage = appState.getInterfaceLanguage();
            if (interfaceLanguage != null) {
                int fontSize = interfaceLanguage.getFontSizePercent();
                if (fontSize != 100) {
                    size = (float)(14 * fontSize / 100.0);
                }
            }

            // now apply the typeface to any items in the menu
            Menu menu = getNavigationView().getMenu();
            for (int index = 0; index < menu.size(); index++) {
                MenuItem item = menu.getItem(index);
                SubMenu subMenu = item.getSubMenu();
                if (subMenu != null && subMenu.size() > 0) {
                    for (int j = 0; j < subMenu.size(); j++) {
                        MenuItem subMenuItem = subMenu.getItem(j);
                        applyMenuTypeface(subMenuItem, typeface, size);
                    }
                }
                applyMenuTypeface(item, typeface, size);
            }
        }
    }

    /**
     * The span is applied only when a typeface or a positive size is given; otherwise the title is
     * set back to itself unchanged.
     */
    private void applyMenuTypeface(MenuItem item, Typeface typeface, float size) {
        if (typeface != null || size > 0)
        {
            SpannableString spanString = new SpannableString(item.getTitle());
            CustomTypefaceSpan typefaceSpan = new CustomTypefaceSpan(typeface, this, size);
            spanString.setSpan(typefaceSpan, 0, spanString.length(),
                    Spanned.SPAN_INCLUSIVE_INCLUSIVE);
            item.setTitle(spanString);
        } else {
            CharSequence title = item.getTitle();
            item.setTitle(title);
        }
    }

    protected ActionBarDrawerToggle getDrawerToggle() {
        return drawerToggle;
    }

    /**
     * Locking closed also makes isInterfaceReadOnly return true.
     */
    protected void lockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    protected void unlockDrawer() {
        if (drawerLayout != null)
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
    }

    protected void hideDrawerIndicator() {
        if (drawerToggle != null)
            drawerToggle.setDrawerIndicatorEnabled(false);
    }

    /**
     * Uses a forward arrow in right-to-left layouts and a back arrow otherwise, both tinted white.
     * isRtl recomputes the direction, which rewrites the layout-direction user setting.
     */
    protected void updateHomeIcon() {
        if (drawerToggle != null) {
            boolean rtl = isRtl();
            int resId = rtl ? ResourceIds.ic_arrow_forward_black_24dp
                    : ResourceIds.ic_arrow_back_black_24dp;
            Drawable img = getTintedDrawable(resId, Color.WHITE);
            drawerToggle.setHomeAsUpIndicator(img);
        }
    }

    protected boolean isRtl() {
        return getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    protected NavigationView getNavigationView() {
        return navigationView;
    }

    public boolean isActionBarShowing() {
        ActionBar actionBar = getSupportActionBar();
        return actionBar != null && actionBar.isShowing();
    }

    protected Drawable getTintedDrawable(@DrawableRes int id, @ColorInt int color) {
        return UiUtils.getTintedDrawable(this, id, color);
    }

    protected void showActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (!actionBar.isShowing())
            {
                actionBar.show();
                setActionBarVisible(true);
            }
        }
    }

    /**
     * The bar reports 0 before it has been laid out, so the theme's actionBarSize is resolved
     * instead. The support action bar must exist, since its height is read without a null check.
     */
    public int getActionBarHeight() {
        int result = getSupportActionBar().getHeight();
        if (result == 0) {
            TypedValue tv = new TypedValue();
            if (getTheme().resolveAttribute(AttrIds.actionBarSize, tv, true))
            {
                result = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            }
        }
        return result;
    }

    protected int getToolbarHeight() {
        return getDimensionPx(56); // toolbar height
    }

    public int getSpacingPx() {
        return getDimensionPx(60); // spacing
    }

    /**
     * Below API 16 the window is always treated as not fullscreen.
     */
    @SuppressLint("NewApi")
    public boolean isNotFullscreen() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            result = (getWindow().getAttributes().flags
                    & WindowManager.LayoutParams.FLAG_FULLSCREEN) == 0;
        }
        return result;
    }

    protected void closeDrawer() {
        if (drawerLayout != null)
            drawerLayout.closeDrawer(GravityCompat.START);
    }

    protected boolean isDrawerOpen() {

        return drawerLayout != null && drawerLayout.isDrawerOpen(GravityCompat.START);
    }

    protected void onReady() {
    }

    public int getCurrentScreen() {
        return currentScreen;
    }

    /**
     * Reads the screen id from the fragment now in the content frame and stores it as the current
     * screen. A missing fragment or one that is not a BaseFragment resets the current screen to 0.
     */
    protected int syncFragmentState() {
        int result = 0;
        Fragment frag = getSupportFragmentManager().findFragmentById(getContentFrameId());
        if (frag != null && frag instanceof BaseFragment) {
            BaseFragment fragment = (BaseFragment)frag;
            result =  fragment.getScreenId();
        }
        setCurrentScreen(result);
        return result;
    }

    /**
     * Returns 0 here; the fragment transactions below add and replace into this id, so subclasses
     * must return their real frame id.
     */
    protected int getContentFrameId() {
        return 0;
    }

    /**
     * Activity classes are resolved by name through the application object, not referenced
     * directly.
     */
    protected Class<?> getIntroClass() {

        return getActivityClass("Intro");
    }

    protected Class<?> getMainClass() {

        return getAppComponent().getMainActivityClass();
    }

    protected Class<?> getImageViewerClass() {

        return getActivityClass("ImageViewer");
    }

    private Class<?> getActivityClass(String target) {

        return getAppComponent().getActivityClass(target);
    }

    /**
     * Reads keep-screen-on from user settings and both sets and clears the window flag, so turning
     * the setting off also undoes an earlier on. appConfig must be set before this is called.
     */
    protected void applyKeepScreenOn() {
        AppDefinition appState = getAppConfig().getAppDefinition();
        boolean value = appState.getUserSettings().getBoolean("keep-screen-on", false);
        if (value)
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    protected void createProgressDialog() {
        dialog = LoadingDialog.create(this);
    }

    protected void dismissDialog() {
        if (dialog != null)
            dialog.dismiss();
    }

    /**
     * Compares the height and width of the default display; equal values count as portrait.
     */
    public boolean isLandscape() {

        return getScreenHeight() < getDisplayWidth();
    }

    public boolean isPortrait() {

        return getScreenHeight() >= getDisplayWidth();
    }

    @SuppressLint("NewApi")
    public int getScreenHeight() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.heightPixels;
    }

    @SuppressLint("NewApi")
    public int getDisplayWidth() {
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        return outMetrics.widthPixels;
    }

    /**
     * On API 17 and above this is the full physical width, including any system bar; older
     * versions fall back to the app's display width.
     */
    @SuppressLint("NewApi")
    public int getRealScreenWidth() {
        // width of the full screen (whole display including system bar)
        Display display = getWindowManager().getDefaultDisplay();
        int result;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            Point point = new Point();
            display.getRealSize(point);
            result = point.x;
        } else {
            result = getDisplayWidth();
        }
        return result;
    }

    /**
     * The top of the visible frame is 0 before the window is laid out or when no status bar is
     * shown, so the system status_bar_height dimension is used instead. That dimension stays 0 if
     * the resource is not found.
     */
    public int getStatusBarHeight() {
        Rect rectangle = new Rect();
        Window window = getWindow();
        View decorView = window.getDecorView();
        decorView.getWindowVisibleDisplayFrame(rectangle);
        int statusBarHeight = Math.max(rectangle.top, 0);
        if (statusBarHeight == 0) {
            int resourceId = getResources().getIdentifier("status_bar_height",
                    "dimen", "android");
            if (resourceId > 0) {
                statusBarHeight = getResources().getDimensionPixelSize(resourceId);
            }
        }
        return statusBarHeight;
    }

    /**
     * From KitKat on, the navigation bar is hidden in immersive mode while the other visibility
     * flags are kept; older versions only dim the bars.
     */
    @SuppressLint("NewApi")
    public void setImmersiveMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Hide the navigation bar.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE);
        } else {
            setLowProfile();
        }
    }

    /**
     * All three window flags are changed together so the status bar hides and the layout may
     * extend under it; setNonImmersive reverses each one.
     */
    @SuppressLint("NewApi")
    public void setFullscreenMode() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Window window = getWindow();
            // Hide the status bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        }
    }

    @SuppressLint("NewApi")
    public void setNonImmersive() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            Window window = getWindow();
            // Show the status bar.
            window.addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
            window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }


    /**
     * Before API 17 there is no isDestroyed, so a finishing activity is treated as destroyed.
     */
    public boolean isActivityDestroyed() {

        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1 ? isDestroyed() : isFinishing();
    }


    /**
     * Returns null here; ensureContentView and setupDrawer both rely on a subclass returning the
     * real root view.
     */
    public View getContentView() {
        return null;
    }


    /**
     * Clears the hide-navigation and immersive flags that setImmersiveMode adds, bringing the
     * navigation bar back; on versions before KitKat it clears the low-profile dim instead.
     */
    @SuppressLint("NewApi")
    public void setFullscreenOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            View decorView = getWindow().getDecorView();
            // Show the navigation bar.
            decorView.setSystemUiVisibility(decorView.getSystemUiVisibility()
                    & (~View.SYSTEM_UI_FLAG_HIDE_NAVIGATION)
                    & (~View.SYSTEM_UI_FLAG_IMMERSIVE));
        } else {
            clearLowProfile();
        }
    }

    private void setLowProfile() {

        // Dim the system bars.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    private void clearLowProfile() {

        // Undim the system bars.
        View decorView = getWindow().getDecorView();
        decorView.setSystemUiVisibility(decorView.getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LOW_PROFILE);
    }

    /**
     * The visibility flag is set to false even when there is no action bar to hide.
     */
    public void hideActionBar() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }
        setActionBarVisible(false);
    }

    private PermissionHelper createPermissionHelper() {

        return new PermissionHelper(this);
    }

    /**
     * Stores the callback first so a permission grant can re-run this check with it. While the
     * device-id permission is still missing, the only thing that happens is an explanation dialog;
     * closing it requests the permission, and the callback is not called on that pass. Otherwise
     * the access mode decides the outcome and the callback receives it. Code-required, register
     * and calculator modes can show their own screens and still report false. Nothing runs at all
     * when app state is null.
     */
    protected void checkPermissionsAndAccess(AccessCallback callback) {
        AppDefinition appState = getAppState();
        pendingCallback = callback;
        if (appState != null) {
            AccessConfig appConfig = appState.getAccessConfig();
            AccessMode accessMode = appConfig.getAccessMode();
            DeviceIdStore userStore = getUserStore();
            PermissionHelper permissionHelper = createPermissionHelper();
            boolean perms = false;
            if (appConfig.isPermissionCheckEnabled()
                && userStore.isPermissionRequired()
                    && !userStore.hasPermission(permissionHelper)) {
                MessageCallback permissionCallback = new MessageCallback() {
                    @Override
                    public void onClosed() {
                        getUserStore().requestPermission(createPermissionHelper());
                    }
                };
                String message = appConfig.getStrings().translate("Access_Explain_Permission");
                showDialog(getAppConfig().getAppName(), message, permissionCallback, false);
            } else {
                switch (accessMode) {
                    case ANY_DEVICE:
                        // any device is allowed
                        perms = true;
                        break;
                    case RESTRICTED_DEVICES:
                        // when restricted devices are used - check device id
                        perms = hasDeviceId(appConfig);
                        if (!perms) {
                            // show error that device id is not allowed
                            showAccessDenied();
                        }

                        break;
                    case CODE_REQUIRED: {
                        // True only when a stored device id matches a configured device; if none
                        // match, the access code saved earlier is checked against each stored id.
                        perms = isCodeRequired();
                        if (!perms) {
                            if (!userStore.hasDeviceIds()) {
                                String message = "Device ID not found";
                                showErrorMessage(message);
                            } else {
                                String code = getAccessCode();
                                if (!isAccessCodeValid(code)) {
                                    // The dialog result is handled by its listener, so this pass
                                    // reports false to the callback.
                                    showAccessCodeDialog();
                                } else {
                                    perms = true;
                                }
                            }
                        }
                        break;
                    }
                    case REGISTER:
                        // check to see if the user is already registered or get the user to
                        // register
                        perms = isUserRegistered();
                        if (!perms)
                            showRegister();
                        break;
                    case CALCULATOR:
                        // perms stays false here, so the callback always gets false in calculator
                        // mode; the calculator's own flow leads on to resetToMain.
                        showCalculator();
                        break;
                }
                if (callback != null) {
                    callback.onAccessChecked(perms);
                }
            }
        }
    }

    protected void clearPin() {
        AppDefinition appState = getAppState();
        if (appState != null) {
            appState.getUserSettings().remove("transaction-pin");
        }
    }

    /**
     * Replaces every %device-id% marker in the translated denial text with the grouped first
     * device id, then shows it as an error that finishes the activity.
     */
    private void showAccessDenied() {
        String text = getAccessConfig().getStrings().getTranslation("Access_Permission_Denied").getText(getInterfaceLanguage().getCode()).replaceAll("%device-id%", getDeviceIdText());
        showErrorMessage(text);
    }

    /**
     * Spaces are stripped from the entered code before it is compared with the code computed for
     * each stored device id; the first match returns true. An empty code, or no stored ids, gives
     * false.
     */
    private boolean isAccessCodeValid(String code) {
        boolean result = false;
        DeviceIdStore userStore = getUserStore();
        if (StringUtils.isNotEmpty(code) && userStore.hasDeviceIds()) {
            List<String> deviceIds = userStore.getDeviceIds();
            for (String deviceId : deviceIds) {
                String acceptCode = computeAccessCode(deviceId);
                result = code.replace(" ", "").equals(acceptCode);
                if (result) {
                    break;
                }
            }
        }
        return result;
    }

    /**
     * Assumes the application object is a BaseApplication; the cast fails otherwise.
     */
    protected BaseApplication getAppComponent() {
        return (BaseApplication)getApplicationContext();
    }

    /**
     * The device id is trimmed first so stray whitespace does not change the code. A missing
     * access code key is filled with a built-in default before any code is built. The
     * access-code-algorithm property selects the builder: only the value A uses buildCodeA, and
     * anything else goes through buildCodeB.
     */
    protected String computeAccessCode(String deviceId) {
        String result;
        deviceId = deviceId.trim();
        AccessConfig appConfig = getAccessConfig();
        if (!appConfig.hasAccessCodeKey())
            appConfig.setAccessCodeKey("A2Cx4FG6");
        String algorithm = appConfig.getProperties().getProperty("access-code-algorithm");
        if (algorithm.equals("A")) {
            result = buildCodeA(deviceId, appConfig);
        } else {
            // any other algorithm uses "B"
            result = buildCodeB(deviceId, appConfig);
        }
        return result;
    }

    /**
     * Starts from buildCodeA's digits and, when the length is over 4, reorders them and then adds
     * the product of the first two reordered digits plus the position to each digit, modulo 10.
     * For length 6 and 123456 the reorder gives 643251, the product is 6 * 4 = 24, and the digits
     * become 0, 9, 9, 9, 3, 0, so the result is 099930. Lengths of 4 or less return buildCodeA's
     * result unchanged.
     */
    private String buildCodeB(String deviceId, AccessConfig appConfig) {
        String code1 = buildCodeA(deviceId, appConfig);
        StringBuilder sb = new StringBuilder();

        int num = appConfig.getCodeLength();
        if (num > 4) {
            // Reorder the digits, then add the product of the first two digits
            // and the digit position to each digit.
            sb.append(code1.charAt(num - 1));
            sb.append(code1.charAt(num - 3));
            // The middle slice holds num - 5 characters, so together with the five single
            // characters the output keeps the length num; with num 5 the slice is empty.
            sb.append(code1.substring(2, num - 3));
            sb.append(code1.charAt(1));
            sb.append(code1.charAt(num - 2));
            sb.append(code1.charAt(0));

            String code2 = sb.toString();
            int firstDigit = Integer.parseInt(code2.substring(0, 1));
            int secondDigit = Integer.parseInt(code2.substring(1, 2));
            int addValue = firstDigit * secondDigit;
            sb.setLength(0);

            for (int index = 0; index < code2.length(); index++) {
                int digit = Integer.parseInt(code2.substring(index, index + 1));
                sb.append(Integer.toString((digit + addValue + index) % 10));
            }
        } else {
            sb.append(code1);
        }
        return sb.toString();
    }

    /**
     * Encodes the device id to a string with DigitEncoder, then walks it backwards taking each
     * code point modulo 10. lastDigit ends as the full code point at index 0, not a single digit.
     * The reversed digits are passed to repeatToLength, cut to the code length, and each digit is
     * shifted by lastDigit modulo 10. For a trimmed value of 0909 and a first character of '1'
     * (code point 49), the result is 9898.
     */
    private String buildCodeA(String deviceId, AccessConfig appConfig) {
        String result;
        String numId = (new DigitEncoder(appConfig.getEncoderKey())).encode(deviceId);
        int lastDigit = 0;
        StringBuilder sb = new StringBuilder();

        for (int index = numId.length() - 1; index >= 0; index--) {
            sb.append(Integer.toString(numId.codePointAt(index) % 10));
            lastDigit = numId.codePointAt(index);
        }
        String reverse = sb.toString();
        String duplicate = StringUtils.repeatToLength(reverse, appConfig.getCodeLength());
        String trimmed = duplicate.substring(0, appConfig.getCodeLength());
        sb.setLength(0);
        for (int index = 0; index < trimmed.length(); index++) {

            int digit = Integer.parseInt(trimmed.substring(index, index + 1));
            sb.append(Integer.toString((digit + lastDigit) % 10));
        }
        result = sb.toString();
        return result;
    }

    /**
     * Compared against the configured PIN on each change; on a match, resetToMain runs 400 ms
     * later on the calling thread's looper.
     */
    @Override
    public void onAccessCodeChanged(final String code) {
        AccessConfig appConfig = getAccessConfig();
        if (appConfig != null
                && appConfig.getPin().equals(code)) {
            Handler handler = new Handler();
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    resetToMain();
                }
            }, 400);
        }
    }

    /**
     * Only a users list fragment in the content frame is refreshed; any other fragment is left
     * alone.
     */
    protected void refreshFragment() {
        Fragment frag = getSupportFragmentManager().findFragmentById(getContentFrameId());
        if (frag instanceof UsersListFragment) {
            UsersListFragment fragment = (UsersListFragment)frag;
            fragment.refresh();
        }
    }

    /**
     * The content view is ensured first so the frame exists for the add. Any earlier register
     * fragment is removed in the same transaction, and the new one is added without a back-stack
     * entry. The action bar is hidden and the drawer locked until resetToMain unlocks it.
     */
    private void showRegister() {
        ensureContentView();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (frag != null) {
            ft.remove(frag);
        }

        dismissDialog();

        UsersFragment fragment = UsersFragment.newInstance(24);
        UsersFragment.Listener userInputDelegate = new UsersFragment.Listener() {
            @Override
            public void onFinished() {
                resetToMain();
            }

            @Override
            public String getAccessCode(String text) {
                return null;
            }
        };
        fragment.setListener(userInputDelegate);

        ft.add(getContentFrameId(), fragment, "Fragment-Users-Register");
        ft.commitAllowingStateLoss();
        setCurrentScreen(24);

        onPreload();

        hideActionBar();
        lockDrawer();
    }

    protected void onPreload() {
    }

    /**
     * Removes the calculator and register fragments in a single transaction, whichever exist. A
     * progress dialog is created for the loading that follows, the drawer is unlocked, and onReady
     * lets the subclass show its main content.
     */
    private void resetToMain() {
        createProgressDialog();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        if (frag != null)
            ft.remove(frag);

        frag = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Register");
        if (frag != null) {
            ft.remove(frag);
        }

        ft.commitAllowingStateLoss();

        unlockDrawer();
        onReady();
    }

    /**
     * Any earlier copy of the dialog is removed within the same transaction that shows the new
     * one. Accepting saves the code and continues through onReady, while cancelling finishes the
     * activity. Validation uses the same device-id comparison as checkPermissionsAndAccess.
     */
    private void showAccessCodeDialog() {
        // show the access code entry dialog
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("Fragment-Users-Input-Access-Code");
        if (frag != null) {
            ft.remove(frag);
        }

        AccessCodeDialogFragment fragment = AccessCodeDialogFragment.newInstance(getStatusBarHeight());
        AccessCodeDialogFragment.Listener userInputDelegate = new AccessCodeDialogFragment.Listener() {
            @Override
            public void onCodeAccepted(String text) {
                saveAccessCode(text);
                onReady();
            }

            @Override
            public boolean isCodeValid(String text) {
                return isAccessCodeValid(text);
            }

            @Override
            public void onCancelled() {
                finish();
            }

            @Override
            public String getDeviceId() {
                DeviceIdStore userStore = getUserStore();
                List<String> deviceIds = userStore.getDeviceIds();
                String deviceId = "";
                if (deviceIds != null && !deviceIds.isEmpty()) {
                    deviceId = deviceIds.get(0);
                }
                return deviceId;
            }
        };
        fragment.setListener(userInputDelegate);
        fragment.show(ft, "Fragment-Users-Input-Access-Code");
    }

    /**
     * Saved under the same access-code key that getAccessCode reads, so the next access check can
     * pass without the dialog.
     */
    private void saveAccessCode(String code) {
        SharedPreferences preferences = getPreferences();
        SharedPreferences.Editor editor = preferences.edit();
        String ACCESS_CODE_KEY = "access-code";
        editor.putString(ACCESS_CODE_KEY, code);
        editor.apply();
    }

    private String getAccessCode() {
        SharedPreferences preferences = getPreferences();
        String ACCESS_CODE_KEY = "access-code";
        return preferences.getString(ACCESS_CODE_KEY, "");
    }

    /**
     * getAppState returns null before setAppConfig, so this must not be called until then.
     */
    protected AccessConfig getAccessConfig() {

        return getAppState().getAccessConfig();
    }


    @Override
    public void onExitRequested() {
        finish();
    }

    protected PlatformHelper getPlatformHelper() {
        return PlatformHelper.INSTANCE;
    }

    /**
     * The content view is ensured before the fragment is added to the content frame. This activity
     * listens to the calculator directly. The drawer is locked, but unlike showRegister the action
     * bar stays visible.
     */
    private void showCalculator() {
        ensureContentView();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment frag = getSupportFragmentManager().findFragmentByTag("Fragment-Calculator");
        if (frag != null) {
            ft.remove(frag);
        }

        dismissDialog();

        CalculatorFragment fragment = CalculatorFragment.newInstance();
        fragment.setListener(this);

        ft.add(getContentFrameId(), fragment, "Fragment-Calculator");
        ft.commitAllowingStateLoss();
        setCurrentScreen(5);

        onPreload();

        lockDrawer();
    }

    /**
     * Calls setContentView with the subclass's root view only on the first call; later calls do
     * nothing.
     */
    protected void ensureContentView() {
        if (!contentViewSet) {
            setContentView(getContentView());
            contentViewSet = true;
        }
    }

    /**
     * Mode 22 asks for a user; its listener computes the access code for the id it is given, and
     * finishing does nothing. Runs only when isCodeRequired is true.
     */
    private void showAddUser() {
        if (isCodeRequired()) {
            UsersFragment fragment = UsersFragment.newInstance(22);
            UsersFragment.Listener userInputDelegate = new UsersFragment.Listener() {

                @Override
                public String getAccessCode(String code) {
                    return computeAccessCode(code);
                }

                @Override
                public void onFinished() {
                }
            };
            fragment.setListener(userInputDelegate);

            replaceFragment(fragment, "Fragment-Users-Add");
            setCurrentScreen(22);
            onScreenChanged();
        }
    }

    protected void showPinCodeEntry() {
        if (isCodeRequired()) {
            // show PIN entry
            showPinEntry(1);
            onScreenChanged();
        }
    }

    /**
     * Converts density-independent pixels to pixels for the current display via UiUtils.
     */
    protected int getDimensionPx(int dp) {

        return UiUtils.dpToPx(this, dp);
    }

    protected boolean isAuthorized() {

        return verified;
    }

    protected void onScreenChanged() {
    }

    public void onUpdate() {
    }

    public boolean isMessageShown() {

        return getMessageFragment() != null;
    }

    public void displayMessage(final Message message) {
        showMessageFragment(message);
    }

    public void showMessage(String title, String message) {
        showDialog(title, message, null, true);
    }

    public void showInfo(String message) {
        showDialog("", message, null, false);
    }

    public void showAlert(String title, String message) {
        showDialog(title, message, null, false);
    }

    /**
     * Every dialog has a single OK button, and any button click runs the callback when one is
     * given. The message is logged with the title as the log tag, but only when the message is not
     * null.
     */
    public void showDialog(String title, String message, MessageCallback callback, boolean showProgress) {
        if (message != null)
            Log.i(title, message);
        Message dialogMessage = new Message(title, message);
        dialogMessage.setButtons(EnumSet.of(DialogButton.OK));
        dialogMessage.setListener(new MessageListener() {
            @Override
            public void onOptionSelected(MessageDialogFragment fragment, int index, boolean checked) {
            }

            @Override
            public void onButtonClicked(MessageDialogFragment fragment, DialogButton button) {
                if (callback != null) {
                    callback.onClosed();
                }
            }
        });
        showMessageFragment(dialogMessage);
    }

    /**
     * Messages shown while the app is in the background are dropped. An existing message fragment
     * is removed in the same transaction that shows the new one, so at most one stays under the
     * tag Fragment-Message.
     */
    public void showMessageFragment(Message message) {
        if (!getAppComponent().isInForeground()) {
            return;
        }
        if (message.isLogged()) {
            String text = message.getText();
            if (message.hasTitle()) {
                String title = message.getTitle();
                text = title + ": " + text;
            }
            Log.i("Message", text);
        }
        MessageDialogFragment fragment = getMessageFragment();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        if (fragment != null)
            ft.remove(fragment);

        fragment = MessageDialogFragment.newInstance(message);
        fragment.show(ft, "Fragment-Message");
    }

    /**
     * Looks the dialog up by tag, so it returns null once the dialog has been dismissed or before
     * it is committed.
     */
    protected MessageDialogFragment getMessageFragment() {
        return (MessageDialogFragment) getSupportFragmentManager().findFragmentByTag("Fragment-Message");
    }

    /**
     * Ignored when no message dialog is showing.
     */
    public void setMessageProgress(int value) {
        MessageDialogFragment fragment = getMessageFragment();
        if (fragment != null) {
            fragment.setProgress(value);
        }
    }

    /**
     * The tracker is started only when the app definition enables analytics.
     */
    protected void initAnalytics() {
        AppDefinition appState = getAppState();
        if (appState != null && appState.isAnalyticsEnabled()) {
            AnalyticsTracker analytics = getAppComponent().getAnalytics();
            analytics.init(this, getAppConfig());
            analytics.start();
        }
    }

    protected void handleMenuItem(final MenuEntry item) {
        switch (item.getType()) {
            case FACEBOOK:
                openFacebook(item);
                break;
            case APP_RATING:
                openMarket();
                break;
            default:
                String urlLink = item.getLink(getInterfaceLanguage().getCode());
                Log.i("MenuItem", "Link: " + urlLink);
                String lowerLink = urlLink.toLowerCase();
                if (lowerLink.startsWith("tel:")) {
                    launchIntent(urlLink, Intent.ACTION_DIAL);
                } else {
                    if (!lowerLink.contains(":"))
                        urlLink = "http://" + urlLink;
                    openLink(urlLink);
                }
                break;
        }
    }

    private void openFacebook(MenuEntry item) {
        String type = getInterfaceLanguage().getCode();
        String url = item.getLink(type);
        String id = item.getPageId(type);
        boolean openUrl = true;
        if (StringUtils.isNotEmpty(id)) {
            String facebookUrl = "fb://page/"+id;
            openUrl = !openLink(facebookUrl);
        }
        if (openUrl) {
            openLink(url);
        }
    }

    /**
     * Opens the store app for this package and falls back to the web store page when no store app
     * is installed. The fallback intent gets none of the history and task flags.
     */
    private void openMarket() {
        Uri uri = Uri.parse("market://details?id=" + getAppConfig().getAppPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        int flags = Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK;
        flags |= Intent.FLAG_ACTIVITY_NEW_DOCUMENT;
        intent.addFlags(flags);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException anfe) {

            startActivity(
                    new Intent(Intent.ACTION_VIEW,
                            Uri.parse("http://play.google.com/store/apps/details?id=" + getAppConfig().getAppPackageName()))
            );
        }
    }

    private boolean openLink(String urlLink) {
        return launchIntent(urlLink, Intent.ACTION_VIEW);
    }

    /**
     * Returns false only when no activity can handle the intent; that failure is swallowed.
     */
    private boolean launchIntent(String urlLink, String action) {
        boolean result = false;
        try {
            Intent intent = new Intent(action);
            intent.setData(Uri.parse(urlLink));
            startActivity(intent);
            result = true;
        } catch (ActivityNotFoundException anfe) {
        }
        return result;
    }

    protected InterfaceLanguage getInterfaceLanguage() {
        AppDefinition appState = getAppState();
        return appState != null? appState.getInterfaceLanguage() : null;
    }

    /**
     * The setting is passed as its index in the settings list; indexOf returns -1 when the option
     * is not in it.
     */
    public void showTimeSettings(Setting option, SettingChangeListener callback) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        List<Setting> settings = getAppConfig().getSettings();
        int index = settings.indexOf(option);
        SettingsTimeFragment fragment = SettingsTimeFragment.newInstance(index);
        fragment.setListener(callback);
        fragment.show(ft, "Fragment-Settings-Time");
    }

    /**
     * Any open settings list is cleared first, but that runs in its own transaction before the new
     * list is shown.
     */
    public void showSettingsList(Setting option, SettingChangeListener callback) {
        clearSettingsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        List<Setting> settings = getAppConfig().getSettings();
        int index = settings.indexOf(option);
        SettingsListFragment fragment = SettingsListFragment.newInstance(index);
        fragment.setListener(callback);
        fragment.show(ft, "Fragment-Settings-List");
    }

    private SettingsFragment getSettingsFragment() {
        return (SettingsFragment) getSupportFragmentManager().findFragmentByTag("Fragment-Settings");
    }

    protected void showShareFragment() {

        replaceFragment(new ShareFragment(), "Fragment-Share");
        setCurrentScreen(4);
        onScreenChanged();
    }

    /**
     * Each replace is added to the back stack under a fresh tr-N name. The commit runs
     * asynchronously, but the current screen is updated straight away from the fragment's own
     * screen id. On the first call the name is tr-1.
     */
    protected void replaceFragment(Fragment fragment, String tag) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.replace(getContentFrameId(), fragment, tag);
        ft.addToBackStack(nextTransactionTag());
        ft.commit();
        syncCurrentScreen(fragment);
    }

    /**
     * A screen id of 0 leaves the current screen unchanged.
     */
    protected void syncCurrentScreen(Fragment fragment) {
        if (fragment instanceof BaseFragment) {
            BaseFragment appFragment = (BaseFragment)fragment;
            int screenId = appFragment.getScreenId();
            if (screenId != 0)
                setCurrentScreen(screenId);
        }
    }

    protected void setCurrentScreen(int currentScreen) {
        this.currentScreen = currentScreen;
    }

    /**
     * Increments before building the name, so the first name is tr-1 and currentTransactionTag
     * then returns the most recent one.
     */
    private String nextTransactionTag() {
        transactionCounter++;
        return currentTransactionTag();
    }

    private String currentTransactionTag() {

        return "tr-" + transactionCounter;
    }

    /**
     * Commits even when no list fragment exists, so the transaction can be empty.
     */
    protected void clearSettingsFragment() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment fragment = getSupportFragmentManager().findFragmentByTag("Fragment-Settings-List");

        if (fragment != null)
            ft.remove(fragment);
        ft.commit();
    }

    /**
     * The open list dialog is removed before the settings screen shows the new value. A change to
     * interface-language also calls onScreenChanged so the subclass can refresh its screen.
     */
    @Override
    public void onSettingChanged(Setting option) {
        clearSettingsFragment();
        SettingsFragment fragment = getSettingsFragment();
        if (fragment != null) {
            fragment.updateSetting(option);
            String id = option.getId();
            if (id != null && id.equals("interface-language")) {
                onScreenChanged();
            }
        }
    }

    /**
     * Index 1 opens add-user and index 2 the users list; other indexes are ignored.
     */
    @Override
    public void onUsersOptionSelected(int index) {
        switch (index) {
            case 1:
                showAddUser();
                break;
            case 2:
                showUsersList();
                break;
        }
    }

    /**
     * Returns null here; checkTrialExpiry calls pause on the result once a trial expires, so
     * subclasses with trials must supply a hook.
     */
    protected SplashHook getSplashHook() {
        return null;
    }

    /**
     * The first run with an enabled trial saves today's date as the start date, formatted
     * yyyy-MM-dd; later runs parse it back. If parsing fails, the start stays at the current time.
     * Trial.hasExpired compares that start with today.
     */
    @SuppressLint("SimpleDateFormat")
    protected void checkTrialExpiry() {
        AppDefinition appState = getAppState();
        Trial trial = appState != null? appState.getTrial() : null;
        if (trial != null && trial.isEnabled()) {
            Calendar expiryDate = Calendar.getInstance();
            expiryDate.set(Calendar.HOUR, 0);

            final SharedPreferences preferences = getPreferences();

            String STARTUP_DATE_KEY = "start-date";
            String startDateText = preferences.getString(STARTUP_DATE_KEY, "");

            String DATE_FORMAT_SEVEN = "yyyy-MM-dd";
            SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_SEVEN);
            if (StringUtils.isNotEmpty(startDateText)) {
                try {
                    expiryDate.setTime(sdf.parse(startDateText));
                } catch (ParseException e) {
                    e.printStackTrace();
                }
            } else {
                SharedPreferences.Editor editor = preferences.edit();
                editor.putString(STARTUP_DATE_KEY, sdf.format(expiryDate.getTime()));
                editor.apply();
            }

            Calendar today = Calendar.getInstance();
            today.set(Calendar.HOUR, 0);
            if (trial.hasExpired(expiryDate, today)) {
                // pause the splash hook
                SplashHook hook = getSplashHook();
                hook.pause();
                MessageCallback dialogDel = new MessageCallback() {
                    @Override
                    public void onClosed() {
                        // quit the application
                        Trial trial = getAppState().getTrial();
                        if (trial.isExitOnExpiry()) {
                            finish();
                        }
                    }
                };
                // The expiry message is shown only once per app state; after that an expired trial
                // just finishes the activity when exit-on-expiry is set.
                boolean messageShown = appState.isTrialMessageShown();
                if (!messageShown) {
                    appState.setTrialMessageShown(true);
                    String message = trial.getMessage();
                    showDialog("", message, dialogDel, false);
                } else if (trial.isExitOnExpiry()) {
                    finish();
                }
            }
        }
    }

    /**
     * Shows an alert only on API levels 17 and 18; the message depends on whether the first
     * reported ABI name contains x86.
     */
    @SuppressLint("NewApi")
    private void logLoadFailure() {
        int apiLevel = Build.VERSION.SDK_INT;
        // SUPPORTED_ABIS exists from Lollipop on, and older versions use CPU_ABI.
        String cpuName = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? Build.SUPPORTED_ABIS[0] : Build.CPU_ABI;
        // Android 4.2 and 4.3
        if (apiLevel == Build.VERSION_CODES.JELLY_BEAN_MR1 || apiLevel == Build.VERSION_CODES.JELLY_BEAN_MR2) {
            String message = "";
            if (cpuName.contains("x86"))
                message = translate("Grandroid_Load_Fail_42_43_Intel");
            else
                message = translate("Grandroid_Load_Fail_42_43_Other");

            showAlert("", message);
        }
    }

    protected String translate(String key) {
        return Translations.INSTANCE.translate(key);
    }

    // read-only while the drawer is locked: before access is granted, or on a locked screen
    public boolean isInterfaceReadOnly() {
        // A drawer that has not been set up yet also counts as read-only.
        return drawerLayout == null
                || drawerLayout.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED;
    }

    public AnalyticsTracker getAnalytics() {
        return getAppComponent().getAnalytics();
    }

    /**
     * A new wrapper over the user settings is built on each call; app state must exist.
     */
    public AudioPrefs getAudioPrefs() {
        return new AudioPrefs(getAppState().getUserSettings());
    }
}
