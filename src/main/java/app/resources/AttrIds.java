/*
 * Re-exports AppCompat's actionBarSize attribute id as a plain constant.
 */
package app.resources;

public final class AttrIds {
    public static final int actionBarSize = androidx.appcompat.R.attr.actionBarSize;
}
