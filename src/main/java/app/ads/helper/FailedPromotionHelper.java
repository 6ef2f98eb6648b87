/*
 * Applies the same window and country rules as ConnectedFullAdHelper, but reads them from
 * failed_promotion_config.json. getConfig also exposes the cached object and fetches it again
 * while it is still null.
 */
package app.ads.helper;

import android.content.Context;


import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;

import org.json.JSONArray;
import org.json.JSONObject;

public class FailedPromotionHelper {

    private static JSONObject promotionConfig;

    public static JSONObject getConfig() {
        if (promotionConfig == null) {
            promotionConfig = FirebaseConfigManager.getJsonObject("failed_promotion_config.json", true);
        }
        return promotionConfig;
    }

    /**
     * Returns true only when the config is enabled, launchCount is at least first_show_time and
     * below first_show_time + show_times, and the device's country appears in countries, ignoring
     * case. There is no upper bound when show_times is 0 or less, and a missing countries array
     * gives false.
     */
    public static boolean shouldShowPromotion(Context context, int launchCount) {
        getConfig();

        if (promotionConfig == null || !promotionConfig.optBoolean("enable")) {
            return false;
        }

        int beginShowTime = promotionConfig.optInt("first_show_time");
        int intervalShowTime = promotionConfig.optInt("show_times");

        if (launchCount < beginShowTime) {
            return false;
        }

        if (intervalShowTime > 0 && launchCount >= (beginShowTime + intervalShowTime)) {
            return false;
        }

        JSONArray array = promotionConfig.optJSONArray("countries");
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
