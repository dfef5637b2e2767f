package app.common.util;

import app.common.AppDefinition;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

// UI strings by key, each in the interface languages.
public class Translations {
    /**
     * Shared app-wide; ConfigReader clears and refills it on each parse. Other instances, like the
     * access strings, are separate.
     */
    public static final Translations INSTANCE = new Translations();

    private final Map<String, Translation> strings = new HashMap<>();
    private AppDefinition appDefinition;

    // The definition whose interface language translate() uses
    public void setAppDefinition(AppDefinition appDefinition) {
        this.appDefinition = appDefinition;
    }

    public void put(Translation translation) {
        // A translation with an existing key replaces it.
        strings.put(translation.key, translation);
    }

    public void clear() {
        strings.clear();
    }

    // The key's texts; a key without texts gives the key itself in any language
    public Translation getTranslation(String key) {
        Translation translation = strings.get(key);
        // An unknown key gets a fresh Translation that is not stored.
        return (translation != null) ? translation : new Translation(key);
    }

    // The key's text in the current interface language
    public String translate(String key) {
        // With no definition or no interface languages the language is null, and getText falls
        // back to the first text.
        String language = (appDefinition != null && appDefinition.getInterfaceLanguage() != null)
                ? appDefinition.getInterfaceLanguage().getCode() : null;
        return getTranslation(key).getText(language);
    }

    public static class Translation {
        private final String key;
        /**
         * Insertion order decides which language is "first" for the fallback.
         */
        private final Map<String, String> texts = new LinkedHashMap<>();

        public Translation(String key) {
            this.key = key;
        }

        public void put(String language, String text) {
            texts.put(language, text);
        }

        // The text in the language, else in the first language given, else the key
        public String getText(String language) {
            String text = texts.get(language);
            if (text == null) {
                // Texts given as en then ar: asking for "fr" returns the en text.
                text = texts.isEmpty() ? key : texts.values().iterator().next();
            }
            return text;
        }
    }
}
