/*
 * Thin wrappers over the default SharedPreferences, keyed by the names the callers pass.
 */
package utils;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * The default SharedPreferences. Numbers are stored as text, as every reader uses getString.
 */
public class SharedPrefs {

    public static String getString(Context context, String key, String defaultValue) {
        return PreferenceManager.getDefaultSharedPreferences(context).getString(key, defaultValue);
    }

    public static void putString(Context context, String key, String value) {
        // apply updates the in-memory values at once and writes to disk in the background.
        PreferenceManager.getDefaultSharedPreferences(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        // For example, 5 is stored as "5"; read it back with getString and parse it.
        putString(context, key, String.valueOf(value));
    }
}
