/*
 * Maps the screen density to a resource bucket name, and reads and writes boolean and int
 * preferences kept per widget by appending the widget id to the key, in a named private
 * preferences file.
 */
package fr.evvizo.android.vvm.customui.prefs;

import android.content.Context;
import android.content.SharedPreferences;

import app.log.AppLogger;

/**
 * Local SharedPreferences wrapper. A simple cluster of often-needed functions.
 */

public class WidgetPrefs {
    private static final AppLogger LOG = AppLogger.forClass(WidgetPrefs.class);

    public static String getDensityBucket(Context context) {
        float density = context.getResources().getDisplayMetrics().density;
        String bucket = "ldpi";
        // Thresholds are checked in rising order and the last one reached wins: a density of 2.625
        // gives xhdpi, and anything below 1.0 stays ldpi.
        if (density >= 1.0) {
            bucket = "mdpi";
        }
        if (density >= 1.5) {
            bucket = "hdpi";
        }
        if (density >= 2.0) {
            bucket = "xhdpi";
        }
        if (density >= 3.0) {
            bucket = "xxhdpi";
        }
        if (density >= 4.0) {
            bucket = "xxxhdpi";
        }
        LOG.debug("DENSITY=" + density +" " + bucket);
        return bucket;
    }

    public static boolean loadBooleanPref(Context context, String prefsName, int appWidgetId, String key) {
        LOG.debug("loadPref prefixKey =" + key + " appWidgetId = " + appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // The key is the prefix followed by the widget id, so "show" with id 42 reads "show42";
        // true when the key is absent.
        return prefs.getBoolean(key + appWidgetId, true);
    }

    public static int loadIntPref(Context context, String prefsName, int appWidgetId, String key) {
        LOG.debug("loadPref prefixKey =" + key + " appWidgetId = " + appWidgetId);
        SharedPreferences prefs = context.getSharedPreferences(prefsName,
                Context.MODE_PRIVATE);
        // -1 when no value has been saved for this widget.
        return prefs.getInt(key + appWidgetId, -1);
    }

    public static void saveBooleanPref(Context context, String prefsName, int appWidgetId, String key, boolean value) {
        LOG.debug("saveIntPref prefixKey =" + key + " appWidgetId = " + appWidgetId + " value = " + value);
        SharedPreferences.Editor prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefs.putBoolean(key + appWidgetId, value);
        // commit writes to disk before returning, on the calling thread.
        prefs.commit();
    }

    public static void saveIntPref(Context context, String prefsName, int appWidgetId, String key, int value) {
        LOG.debug("saveIntPref prefixKey =" + key +" appWidgetId = " + appWidgetId + " type = " + value );
        SharedPreferences.Editor prefs = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit();
        prefs.putInt(key + appWidgetId, value);
        // Same per-widget key scheme as the loaders, so saveIntPref and loadIntPref with the same
        // prefix and id share a value.
        prefs.commit();
    }
}
