/*
 * Picks one promotion from the remote promotion_config "promotion" array by weighted random
 * choice, skipping entries whose app_pkg_name is already installed. The first pass filters the
 * entries and sums each one's ratio, which defaults to 100. The second pass walks the kept
 * entries, adding up the same ratios until the random draw falls below the running total. Returns
 * null when the config is missing, no entry survives the filter, or parsing throws.
 */
package co.mellevel.lib.ad.helper;

import android.content.Context;
import android.text.TextUtils;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

import co.mellevel.lib.stat.a.FirebaseConfigManager;

public class PromotionPicker {
    public static JSONObject pickPromotion(Context context) {
        JSONObject promotionJson = null;
        JSONObject promo = FirebaseConfigManager.getRemoteJsonObject("promotion_config");
        if (null != promo) {
            try {
                int ratio;
                JSONArray array = promo.getJSONArray("promotion");
                JSONArray promotionArray = new JSONArray();
                int totalRatio = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject p = array.getJSONObject(i);
                    String pkg = p.optString("app_pkg_name");
                    // Entries with no package name are always kept.
                    if (!TextUtils.isEmpty(pkg)) {
                        if (AdUtils.isAppInstalled(context, pkg)) {
                            continue;
                        }
                    }
                    promotionArray.put(p);
                    ratio = p.optInt("ratio", 100);
                    totalRatio += ratio;
                }

                if (promotionArray.length() == 0) {
                    return null;
                }
                // Seeded with the current time, so two calls in the same millisecond draw the same
                // number.
                Random random = new Random(System.currentTimeMillis());

                // Example: ratios 50 and unset (100) give a total of 150. A draw of 0–49 picks the
                // first entry, and 50–149 picks the second. If every ratio is 0, the draw is 0, no
                // running total exceeds it, and null is returned.
                int result = totalRatio <= 0 ? 0 : random.nextInt(totalRatio);
                ratio = 0;
                for (int i = 0; i < promotionArray.length(); i++) {
                    JSONObject p = promotionArray.getJSONObject(i);
                    ratio += p.optInt("ratio", 100);
                    if (result < ratio) {
                        promotionJson = p;
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }
        return promotionJson;
    }
}
