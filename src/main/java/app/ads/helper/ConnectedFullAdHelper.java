/*
 * Decides from the remote config connected_full_ad_config.json whether the connected full-screen
 * ad may show for a given launch count and the device's country. The config is fetched once and
 * cached in a static field; a null result is fetched again on the next call.
 */
package app.ads.helper;

import android.content.Context;


import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class ConnectedFullAdHelper {

    private static JSONObject connectedFullAdConfig;

    public static void loadConfig() {
        if (connectedFullAdConfig == null) {
            connectedFullAdConfig = FirebaseConfigManager.getJsonObject("connected_full_ad_config.json", true);
        }
    }

    /**
     * Returns true only when the config is enabled, launchCount lies in [first_show_time,
     * first_show_time + show_times) and the country is listed, ignoring case. With first_show_time
     * 3 and show_times 2, launches 3 and 4 pass and launch 5 fails. A show_times of 0 or less
     * removes the upper bound.
     */
    public static boolean shouldShowConnectedFullAd(Context context, int launchCount) {
        loadConfig();

        if (connectedFullAdConfig == null || !connectedFullAdConfig.optBoolean("enable")) {
            return false;
        }

        int beginShowTime = connectedFullAdConfig.optInt("first_show_time");
        int intervalShowTime = connectedFullAdConfig.optInt("show_times");

        if (launchCount < beginShowTime) {
            return false;
        }

        if (intervalShowTime > 0 && launchCount >= (beginShowTime + intervalShowTime)) {
            return false;
        }

        JSONArray array = connectedFullAdConfig.optJSONArray("countries");
        String country = AppInfoUtils.getCountryCode(context);

        if (array != null) {
            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).equalsIgnoreCase(country)) {
                    return true;
                }
            }
        }
        return false;
    }
}
