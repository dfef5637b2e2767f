package app.resources.util;

import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import java.io.IOException;
import java.io.InputStream;

public final class UiUtils {

    // a colour such as "#RRGGBB", "#AARRGGBB" or "red"; the default when empty or not a colour
    public static int parseColor(String text, int defaultColor) {
        if (text == null || text.trim().isEmpty()) {
            return defaultColor;
        }
        try {
            return Color.parseColor(text.trim());
        } catch (IllegalArgumentException e) {
            return defaultColor;
        }
    }

    public static ColorDrawable getColorDrawable(String argb, int defaultColor) {
        return new ColorDrawable(parseColor(argb, defaultColor));
    }

    public static int dpToPx(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static Bitmap loadBitmap(AssetManager assets, String filename) {
        try (InputStream in = assets.open(filename)) {
            return BitmapFactory.decodeStream(in);
        } catch (IOException e) {
            Log.w("UiUtils", "No image " + filename);
            return null;
        }
    }

    public static Drawable getTintedDrawable(Context context, int id, int color) {
        Drawable drawable = DrawableCompat.wrap(ContextCompat.getDrawable(context, id).mutate());
        DrawableCompat.setTint(drawable, color);
        return drawable;
    }
}
