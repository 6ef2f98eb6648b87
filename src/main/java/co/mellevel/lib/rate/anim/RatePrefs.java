package co.mellevel.lib.rate.anim;

import android.content.Context;
import android.content.SharedPreferences;

// The rating counters (rate_show_times, click_star_num, last_show_millis...); missing keys read as 0.
public class RatePrefs {
    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("co.mellevel.rate", Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key) {
        return prefs(context).getInt(key, 0);
    }

    public static void putInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key) {
        return prefs(context).getLong(key, 0);
    }

    public static void putLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }
}
