/*
 * Dialog buttons; OK is the only one defined.
 */
package app.common.config;

public enum DialogButton {
    OK
}
