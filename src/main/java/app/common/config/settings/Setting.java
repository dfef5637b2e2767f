package app.common.config.settings;

import app.common.util.Translations;

import java.util.List;

// A user setting the settings screen shows; its value is kept in UserSettings under its id.
public class Setting {
    /**
     * The config's "type" maps here through constant(): "checkbox" becomes CHECKBOX.
     */
    public enum Type { LIST, CHECKBOX, TIME }

    private final String id;
    private final Type type;
    private final String titleKey;
    private final String defaultValue;
    private final List<Choice> choices;

    public Setting(String id, Type type, String titleKey, String defaultValue, List<Choice> choices) {
        this.id = id;
        this.type = type;
        // A key into Translations.INSTANCE, not the displayed text.
        this.titleKey = titleKey;
        // Empty when the config gives no default.
        this.defaultValue = defaultValue;
        this.choices = choices;
    }

    public String getId() {
        return id;
    }

    public Type getType() {
        return type;
    }

    // The title in the interface language
    public String getTitle() {
        // Looked up on every call, so the title follows the interface language and strings current
        // at that moment.
        return Translations.INSTANCE.translate(titleKey);
    }

    // "true"/"false" for a checkbox, "HH:mm" for a time, a choice's value for a list
    public String getDefaultValue() {
        return defaultValue;
    }

    public List<Choice> getChoices() {
        return choices;
    }

    public static class Choice {
        private final String value;
        private final String labelKey;

        public Choice(String value, String labelKey) {
            this.value = value;
            // Like the title, a key into Translations.INSTANCE, looked up on each getLabel call.
            this.labelKey = labelKey;
        }

        public String getValue() {
            return value;
        }

        // The label in the interface language
        public String getLabel() {
            return Translations.INSTANCE.translate(labelKey);
        }
    }
}
