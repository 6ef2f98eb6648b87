package co.mellevel.lib.rate.anim;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;

import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AppInfoUtils;

public class RateUtils {

    public static void log(String text) {
        Log.d("rate", text);
    }

    public static int getVersionCode(Context context) {
        return AppInfoUtils.getVersionCode(context);
    }

    // new for four days after the prompt was first shown (RateDialogFragment saves new_show_millis once)
    public static boolean isNewUser(Context context) {
        long first = RatePrefs.getLong(context, "new_show_millis");
        return first == 0 || System.currentTimeMillis() - first < 4 * 24 * 3600 * 1000L;
    }

    public static String getCountry(Context context) {
        return AppInfoUtils.getCountryCode(context);
    }

    public static void logEvent(Context context, String prefix, String source) {
        StatAgent.logEvent(context, prefix + source);
    }

    public static void logEvent(Context context, String prefix, String source, HashMap<String, String> params) {
        StatAgent.logEvent(context, prefix + source, params);
    }

    public static String getLastSource(Context context) {
        return RatePrefs.prefs(context).getString("last_source", "");
    }

    public static void saveLastSource(Context context, String source) {
        RatePrefs.prefs(context).edit().putString("last_source", source).apply();
    }
}
