/*
 * Static helpers for views: colour parsing with a fallback, applying a few style properties from
 * the app definition to a text view, dp to pixel conversion, loading bitmaps from assets, and
 * tinted drawables. parseColor is the single fallback point that applyStyle and getColorDrawable
 * both rely on.
 */
package app.resources.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;
import android.util.TypedValue;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.io.InputStream;

import app.common.AppDefinition;

public final class UiUtils {

    // a colour such as "#RRGGBB", "#AARRGGBB" or "red"; the default when empty or not a colour
    public static int parseColor(String text, int defaultColor) {
        if (text == null || text.trim().isEmpty()) {
            return defaultColor;
        }
        try {
            // Color.parseColor throws IllegalArgumentException for unknown names or malformed hex,
            // which becomes the default.
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    // the style's color, background-color, font-size (sp, px or % of the current size) and typeface
    public static void applyStyle(AppDefinition style, TextView view, String selector, Typeface typeface) {
        String color = style.getStylePropertyValue(selector, "color");
        if (color != null && !color.isEmpty()) {
            // An unparseable colour keeps the current text colour.
            view.setTextColor(parseColor(color, view.getCurrentTextColor()));
        }
        String background = style.getStylePropertyValue(selector, "background-color");
        if (background != null && !background.isEmpty()) {
            // An unparseable background falls back to 0, a fully transparent colour.
            view.setBackgroundColor(parseColor(background, 0));
        }
        String size = style.getStylePropertyValue(selector, "font-size");
        // Only digits and dots with an optional px, sp or % suffix are accepted; any other size is
        // ignored.
        if (size != null && size.trim().matches("[0-9.]+(px|sp|%)?")) {
            size = size.trim();
            float value = Float.parseFloat(size.replaceAll("[^0-9.]", ""));
            if (size.endsWith("%")) {
                // getTextSize is in pixels, so 150% of a 20 px size sets 30 px.
                view.setTextSize(TypedValue.COMPLEX_UNIT_PX, view.getTextSize() * value / 100);
            } else {
                // No suffix means sp, e.g. 18 sets 18 sp while 12px sets 12 pixels.
                view.setTextSize(size.endsWith("px") ? TypedValue.COMPLEX_UNIT_PX : TypedValue.COMPLEX_UNIT_SP, value);
            }
        }
        if (typeface != null) {
            view.setTypeface(typeface);
        }
    }

    public static ColorDrawable getColorDrawable(String argb, int defaultColor) {
        return new ColorDrawable(parseColor(argb, defaultColor));
    }

    public static int dpToPx(Context context, int dp) {
        // Rounded to the nearest pixel, e.g. 16 dp at density 2.0 gives 32 px.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap loadBitmap(AssetManager assets, String filename) {
        try (InputStream in = assets.open(filename)) {
            // decodeStream gives null when the data is not an image; a missing file logs a warning
            // and also gives null.
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("UiUtils", "No image " + filename);
            return null;
        }
    }

    public static Drawable getTintedDrawable(Context context, int id, int color) {
        // mutate gives this drawable its own state, so the tint does not reach other uses of the
        // same resource.
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
