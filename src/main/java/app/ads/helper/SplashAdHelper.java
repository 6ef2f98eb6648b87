/*
 * Supplies splash-screen settings from splash_controller_config.json: whether a splash ad may show
 * for this country, timing values in milliseconds, and raw strings. Only shouldShowSplashAd loads
 * the config. getSplashDelayMillis and getSplashString read the cached object as it stands, so
 * before that call they return the defaults and "".
 */
package app.ads.helper;

import android.content.Context;

import app.vpn.util.DebugLog;

import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class SplashAdHelper {

    private static JSONObject splashConfig;

    private static void loadConfig() {
        if (splashConfig == null) {
            splashConfig = FirebaseConfigManager.getJsonObject("splash_controller_config.json", true);
        }
    }

    public static long getSplashDelayMillis(String key) {
        double seconds = 0;
        if (splashConfig != null) {
            seconds = splashConfig.optDouble(key, 0);
        }

        // When the config is absent or the value is zero or negative, a per-key default applies:
        // "show_close_at" gives 4 s, returned as 4000, and "icon_animation_duration" gives 0.32 s,
        // returned as 320. Keys not listed stay at 0.
        if (seconds <= 0) {
            switch (key) {
                case "total_seconds":
                    seconds = 6;
                    break;
                case "show_ad_at":
                    seconds = 2;
                    break;
                case "icon_show_at":
                    seconds = 0;
                    break;
                case "allow_home_ad_at":
                    seconds = 5;
                    break;
                case "show_close_at":
                    seconds = 4;
                    break;
                case "icon_animation_duration":
                    seconds = 0.32d;
                    break;
            }
        }

        // The cast drops any fraction of a millisecond.
        return (long) (seconds * 1000);
    }

    public static boolean shouldShowSplashAd(Context context) {
        loadConfig();

        if (splashConfig == null || !splashConfig.optBoolean("enable")) {
            DebugLog.log("SplashAdHelper", "Config null or disable");
            return false;
        }

        // Countries match when the code appears in the array's JSON text, and the disallowed list
        // is checked first.
        JSONArray array = splashConfig.optJSONArray("disallowed_countries");
        if (array != null && array.length() > 0) {
            if (array.toString().contains(AppInfoUtils.getCountryCode(context))) {
                DebugLog.log("SplashAdHelper", "within disallowed countries");
                return false;
            }
        }

        array = splashConfig.optJSONArray("allowed_countries");
        // Unlike DialogFactory, an absent allowed list blocks the ad; only an empty list allows
        // every country.
        if (array != null) {
            if (array.length() == 0) {
                return true;
            } else {
                return array.toString().contains(AppInfoUtils.getCountryCode(context));
            }
        } else {
            return false;
        }
    }

    public static String getSplashString(String key) {
        String result = "";
        if (splashConfig != null) {
            result = splashConfig.optString(key);
        }

        return result;
    }
}
