/*
 * Picks one home ad entry from the remote "home_ad_config" JSON and hands it to its HomeNativeAd.
 * It keeps entries whose app is not installed and whose show count is under their show_times
 * limit. It then drops the entry matching the current content id and chooses among the rest by
 * ratio weight. A chosen entry is parsed here, and its images are loaded by a RefreshRunnable
 * posted to the main handler.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONObject;

class AdSelectRunnable implements Runnable {
    final HomeNativeAd home;

    AdSelectRunnable(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public void run() {
        // Cancels a pending shutdownTask; the task is posted again, 10 seconds out, once selection
        // finishes.
        this.home.mainHandler.removeCallbacks(this.home.shutdownTask);
        SharedPreferences pref = this.home.context.getSharedPreferences("ad.prefs", Context.MODE_PRIVATE);

        long showTime = pref.getLong("pref_home_ad_show_time", 0L);
        // A missing show time reads as 0, so the clear also runs when nothing was stored. Clearing
        // removes every key in "ad.prefs", the per-content counters included.
        if (System.currentTimeMillis() - showTime > DateUtils.DAY_IN_MILLIS) {
            pref.edit().clear().apply();
        }

        JSONObject rootJson = FirebaseConfigManager.getRemoteJsonObject("home_ad_config");
        if (rootJson != null) {
            try {
                home.cleanCache(rootJson);
                JSONArray adConfigs;
                String groupKey = home.getGroupKey();
                // The group-specific list is used when the key is non-empty and present; otherwise
                // the "home_ad" list is used.
                if (!TextUtils.isEmpty(groupKey) && rootJson.has(groupKey)) {
                    adConfigs = rootJson.getJSONArray(groupKey);
                } else {
                    adConfigs = rootJson.getJSONArray("home_ad");
                }

                JSONArray displayArray = new JSONArray();
                for (int i = 0; i < adConfigs.length(); i++) {
                    JSONObject configJson = adConfigs.getJSONObject(i);
                    String pkg = configJson.optString("app_pkg_name");
                    if (TextUtils.isEmpty(pkg) || !AdUtils.isAppInstalled(this.home.context, pkg)) {
                        String id = configJson.optString("content_id");
                        // Overwritten by every entry that passes the install filter, so after the
                        // loop it keeps the last such entry's value (default 2).
                        this.home.showTimes = configJson.optInt("show_times", 2);
                        // Entries without a content_id are never capped; others need their stored
                        // count below their own limit.
                        if (TextUtils.isEmpty(id) || pref.getInt(id, 0) < this.home.showTimes) {
                            displayArray.put(configJson);
                        }
                    }
                }

                // Returns before the final block, so on this path the shutdown task is not posted
                // again.
                if (displayArray.length() == 0) {
                    this.home.loading = false;
                    return;
                }

                JSONArray array = new JSONArray();
                int ratioSum = 0;
                for (int i = 0; i < displayArray.length(); i++) {
                    JSONObject o = displayArray.getJSONObject(i);
                    String id = o.optString("content_id");
                    // Skips the entry whose content_id matches home.contentId. If that leaves
                    // nothing, ratioSum stays 0, the loop below has nothing to walk, and no entry
                    // is picked.
                    if (!TextUtils.equals(this.home.contentId, id)) {
                        int ratio = o.optInt("ratio", 100);
                        ratioSum += ratio;
                        array.put(o);
                    }
                }

                // Weighted random pick by "ratio"
                Random random = new Random(System.currentTimeMillis());
                int val = 0;
                if (ratioSum > 0) {
                    val = random.nextInt(ratioSum);
                }

                int sum = 0;
                for (int i = 0; i < array.length(); i++) {
                    JSONObject o = array.getJSONObject(i);
                    int ratio = o.optInt("ratio", 100);
                    sum += ratio;
                    // Example: ratios 100 and 50 give a ratioSum of 150. A val of 120 fails 120 <
                    // 100 but passes 120 < 150, so the second entry is chosen.
                    if (val < sum) {
                        this.home.parseAd(o);
                        this.home.loaded = true;
                        this.home.mainHandler.post(new RefreshRunnable(this));
                        break;
                    }
                }
            } catch (Exception e) {
            }
        }

        // Reached after a pick, after no pick, and after any JSON error swallowed by the empty
        // catch.
        this.home.loading = false;
        this.home.mainHandler.postDelayed(this.home.shutdownTask, 10000L);
    }
}
