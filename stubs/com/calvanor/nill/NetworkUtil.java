/*
 * Stand-in for the DU SDK's store of its server settings (not in the tree; no DU server): read from the preferences
 * file "du_network", with defaults of no server config, full stats, network use on and the built-in browser list.
 */
package com.calvanor.nill;

import android.content.Context;
import android.content.SharedPreferences;

public class NetworkUtil {
    static SharedPreferences prefs(Context c) {
        return c.getSharedPreferences("du_network", Context.MODE_PRIVATE);
    }

    public static int getNetworkLevel(Context c) {
        return prefs(c).getInt("network_level", 4);
    }

    public static int getStatsLevel(Context c) {
        return prefs(c).getInt("stats_level", 4);
    }

    public static boolean isConnected(Context c) {
        return prefs(c).getBoolean("online", true);
    }

    public static boolean isNetworkEnabled(Context c) {
        return prefs(c).getBoolean("network_enabled", true);
    }

    public static String getConfig(Context c) {
        return prefs(c).getString("config", "");
    }

    public static String getBrowserListJson(Context c) {
        return prefs(c).getString("browsers", "");
    }

    public static String getPackageKey(Context c) {
        return prefs(c).getString("pk", "");
    }

    public static int getAdExpireTime(Context c) {
        return prefs(c).getInt("ad_expire_time", 0);
    }

    public static void setAdExpireTime(Context c, int time) {
        prefs(c).edit().putInt("ad_expire_time", time).apply();
    }
}
