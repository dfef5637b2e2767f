/*
 * Layout direction choices: fixed, or taken from the interface language or the text.
 */
package app.common.config;

public enum LayoutDirection {
    LEFT_TO_RIGHT,
    RIGHT_TO_LEFT,
    FROM_INTERFACE_LANGUAGE,
    FROM_TEXT
}
