/*
 * Typed get and put wrappers over one private SharedPreferences file, shared by every caller
 * through string keys such as the update-prompt counters. Missing keys read as 0 or false. Writes
 * use apply, so a later read sees the new value at once while saving to disk happens in the
 * background.
 */
package app.vpn.util;

import android.content.Context;
import android.content.SharedPreferences;

public class PrefsHelper {

    private static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return getPrefs(context).getInt(key, 0);
    }

    public static long getLong(Context context, String key) {
        return getPrefs(context).getLong(key, 0);
    }

    public static void putString(Context context, String key, String value) {
        getPrefs(context).edit().putString(key, value).apply();
    }

    public static void putInt(Context context, String key, int value) {
        getPrefs(context).edit().putInt(key, value).apply();
    }

    public static void putLong(Context context, String key, long value) {
        getPrefs(context).edit().putLong(key, value).apply();
    }

    public static void putBoolean(Context context, String key, boolean value) {
        getPrefs(context).edit().putBoolean(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key) {
        return getPrefs(context).getBoolean(key, false);
    }
}
