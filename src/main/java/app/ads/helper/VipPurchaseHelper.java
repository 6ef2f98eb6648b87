/*
 * Reads vip_purchase_config.json through the fallback-aware getter on every call to decide two
 * purchase-screen options by country; both return false whenever AppUtils.isIran returns true.
 */
package app.ads.helper;

import android.content.Context;

import app.vpn.util.AppUtils;

import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONArray;
import org.json.JSONObject;

public class VipPurchaseHelper {

    /**
     * True when double_guide_countries holds "all" or the device's country, compared ignoring
     * case; a missing config or array gives false.
     */
    public static boolean shouldShowDoubleGuide(Context context) {
        if (AppUtils.isIran(context)) {
            return false;
        }

        JSONObject config = FirebaseConfigManager.getJsonObjectWithFallback("vip_purchase_config.json");
        if (config != null) {
            JSONArray array = config.optJSONArray("double_guide_countries");
            if (array == null) {
                return false;
            }

            String country = AppUtils.getCountryCode(context);
            for (int i = 0; i < array.length(); i++) {
                if (array.optString(i).equalsIgnoreCase("all")) {
                    return true;
                } else if (array.optString(i).equalsIgnoreCase(country)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Has the opposite default: true unless the device's country is in no_trial_countries, so a
     * missing config or array keeps the trial on.
     */
    public static boolean shouldShowTrial(Context context) {
        if (AppUtils.isIran(context)) {
            return false;
        }

        JSONObject config = FirebaseConfigManager.getJsonObjectWithFallback("vip_purchase_config.json");
        if (config != null) {
            JSONArray array = config.optJSONArray("no_trial_countries");
            String country = AppUtils.getCountryCode(context);
            if (array != null) {
                for (int i = 0; i < array.length(); i++) {
                    if (array.optString(i).equalsIgnoreCase(country)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
