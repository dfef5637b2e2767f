/*
 * Exposes the drawer's open and close string resource ids as constants.
 */
package app.resources;

public final class StringIds {
    public static final int drawer_open = R.string.drawer_open;
    public static final int drawer_close = R.string.drawer_close;
}
