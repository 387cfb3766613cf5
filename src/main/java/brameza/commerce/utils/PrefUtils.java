/*
 * Reads and writes the app's default shared preferences, looked up afresh on every call from
 * XuePayApplication's stored context. Writes use apply, so they reach memory at once and disk
 * later; a read right after a write in the same process sees the new value.
 */
package brameza.commerce.utils;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import brameza.commerce.application.XuePayApplication;

public class PrefUtils {

    private static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(XuePayApplication.getContext());
    }

    public static void putInt(String key, int value) {
        prefs().edit().putInt(key, value).apply();
    }

    public static void putBoolean(String key, boolean value) {
        prefs().edit().putBoolean(key, value).apply();
    }

    public static void putString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }

    public static String getString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void remove(String key) {
        prefs().edit().remove(key).apply();
    }
}
