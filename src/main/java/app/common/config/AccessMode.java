/*
 * Access modes, parsed from the config's access "mode" string.
 */
package app.common.config;

public enum AccessMode {
    ANY_DEVICE,
    RESTRICTED_DEVICES,
    CODE_REQUIRED,
    REGISTER,
    CALCULATOR
}
