/*
 * Holds what the config says about the app: styles by selector, interface languages, layout
 * direction, access, trial, menu, feature names and media sources. ConfigReader, in the same
 * package, creates it as a SettingsStore and assigns the package-private fields directly after
 * construction, so the getters for those fields return null or false until that reader has run.
 * The user settings come in through the constructor and decide which interface language is
 * current.
 */
package app.common;

import app.common.config.AccessConfig;
import app.common.config.FeatureSupport;
import app.common.config.LayoutDirection;
import app.common.config.Trial;
import app.common.config.menu.MenuEntry;
import app.common.language.InterfaceLanguage;
import lib.app.core.shared.common.media.MediaSources;
import org.renvaren.app.lib.common.model.UserSettings;

import java.util.List;
import java.util.Map;
import java.util.Set;

// What the config file says about the app; ConfigReader fills it.
public class AppDefinition {
    private final UserSettings userSettings;
    /**
     * Selector to property to value, filled from the config's "styles" object with every value
     * kept as a string.
     */
    Map<String, Map<String, String>> styles;
    List<InterfaceLanguage> interfaceLanguages;
    LayoutDirection layoutDirection;
    AccessConfig accessConfig;
    FeatureSupport featureSupport;
    List<MenuEntry> menuEntries;
    Trial trial;
    boolean analyticsEnabled;
    Set<String> features;
    MediaSources mediaSources;
    /**
     * Starts false and changes only through setTrialMessageShown.
     */
    private boolean trialMessageShown;

    public AppDefinition(UserSettings userSettings) {
        this.userSettings = userSettings;
    }

    public UserSettings getUserSettings() {
        return userSettings;
    }

    // The value of a style property (e.g. "ui.drawer", "background-color"), or null
    public String getStylePropertyValue(String selector, String property) {
        Map<String, String> style = styles.get(selector);
        return (style != null) ? style.get(property) : null;
    }

    public LayoutDirection getLayoutDirection() {
        return layoutDirection;
    }

    // The language of the user's "interface-language" setting, else the first one
    public InterfaceLanguage getInterfaceLanguage() {
        // A missing setting gives null, and no code equals null, so the loop falls through to the
        // first language; an empty language list gives null.
        String code = userSettings.getString("interface-language", null);
        for (InterfaceLanguage language : interfaceLanguages) {
            if (language.getCode().equals(code)) {
                return language;
            }
        }
        return interfaceLanguages.isEmpty() ? null : interfaceLanguages.get(0);
    }

    public AccessConfig getAccessConfig() {
        return accessConfig;
    }

    public FeatureSupport getFeatureSupport() {
        return featureSupport;
    }

    // Nothing is loaded before DrawerActivity asks PlatformHelper to load it
    public boolean isNativeLibraryLoaded() {
        return false;
    }

    public List<MenuEntry> getMenuEntries() {
        return menuEntries;
    }

    public Trial getTrial() {
        return trial;
    }

    public boolean isTrialMessageShown() {
        return trialMessageShown;
    }

    public void setTrialMessageShown(boolean shown) {
        this.trialMessageShown = shown;
    }

    public boolean isAnalyticsEnabled() {
        return analyticsEnabled;
    }

    public boolean hasFeature(String name) {
        // Exact, case-sensitive match against the strings of the config's "features" array.
        return features.contains(name);
    }

    public MediaSources getMediaSources() {
        return mediaSources;
    }
}
