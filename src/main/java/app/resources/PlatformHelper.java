package app.resources;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.io.IOException;

import app.common.AppConfig;

public enum PlatformHelper {
    INSTANCE;

    // the native text renderer that old devices need (Graphite)
    public boolean loadNativeLibrary(Context context, AppConfig config) {
        try {
            System.loadLibrary("graphite2");
            return true;
        } catch (UnsatisfiedLinkError e) {
            Log.e("PlatformHelper", "Cannot load graphite2: " + e.getMessage());
            return false;
        }
    }

    // the typeface of the style's font-family: a font file in assets/fonts, else a system family; null if none
    public Typeface getTypeface(AppConfig config, String selector, Context context) {
        String family = config.getAppDefinition().getStylePropertyValue(selector, "font-family");
        if (family == null || family.trim().isEmpty()) {
            return null;
        }
        String path = "fonts/" + family.trim();
        try {
            context.getAssets().open(path).close();
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (IOException e) {
            return Typeface.create(family.trim(), Typeface.NORMAL);
        }
    }
}
