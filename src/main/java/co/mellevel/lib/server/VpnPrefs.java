/*
 * Thin accessors over one private SharedPreferences file, vpn_share_preference. They cover server
 * list and ping times, server version codes, reward timing, daily and visible connect counts, user
 * group, account credentials, notification status and a custom tab name. Every call looks the
 * preferences up again and writes with apply(), which updates the in-memory copy at once and
 * commits to disk asynchronously. Getters return 0, false or null for absent keys. Several methods
 * change related keys together in a single edit.
 */
package co.mellevel.lib.server;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.text.format.DateUtils;

public class VpnPrefs {

    /**
     * Stored under cache_server_version_code and read back by getCacheServerVersion, which
     * defaults to 0.
     */
    public static void setCacheServerVersion(Context context, int code) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putInt("cache_server_version_code", code).apply();
    }

    /**
     * Writing 0 matches the getter's default. loadUser writes 0 when a reward expires.
     */
    public static void setPingServerTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putLong("key_ping_server_time", time).apply();
    }

    /**
     * Shares valid_servers_version_code with getValidServersVersion.
     */
    public static void setValidServersVersion(Context context, int version) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putInt("valid_servers_version_code", version).apply();
    }

    /**
     * Package-private, like the password accessors, so only classes in this package read or write
     * the account.
     */
    static void setVpnAccount(Context context, String account) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putString("vpn_account", account).apply();
    }

    /**
     * Reads 0 when the key was never set or after clearPingAndServerListTime removed it.
     */
    public static long getPingServerTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getLong("key_ping_server_time", 0);
    }

    /**
     * Length of the reward in milliseconds. loadUser treats 0 as no active reward.
     */
    public static long getRewardedTimeMillis(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getLong("rewarded_time_millis", 0);
    }

    /**
     * Start time of the reward. loadUser expires it once the current time minus this value exceeds
     * getRewardedTimeMillis.
     */
    public static long getRewardedTimestamp(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getLong("rewarded_timestamp", 0);
    }

    /**
     * Null until setTestServerNetwork stores a value.
     */
    public static String getTestServerNetwork(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getString("test_server_network", null);
    }

    /**
     * Reads 0 after resetUpdateUserInfoTime, or after loadUser expires a reward.
     */
    public static long getUpdateUserInfoTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getLong("update_user_info_time", 0);
    }

    public static String getUserGroup(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getString("user_group", null);
    }

    public static int getValidServersVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getInt("valid_servers_version_code", 0);
    }

    public static int getVisibleConnectCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getInt("visible_connect_count", 0);
    }

    /**
     * Null until setVpnAccount stores a value.
     */
    static String getVpnAccount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getString("vpn_account", null);
    }

    static String getVpnPassword(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getString("vpn_password", null);
    }

    /**
     * False by default and again after clearRewardState removes the key.
     */
    public static boolean isPendingReward(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getBoolean("pending_reward", false);
    }

    /**
     * Removes both timestamps in one edit, so later reads of each return 0.
     */
    public static void clearPingAndServerListTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().remove("key_ping_server_time").remove("server_list_time").apply();
    }

    /**
     * Has the same effect as setUpdateUserInfoTime(context, 0).
     */
    public static void resetUpdateUserInfoTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putLong("update_user_info_time", 0).apply();
    }

    /**
     * Drops all four reward keys in one apply, after which getRewardedTimeMillis,
     * getRewardedTimestamp and isPendingReward return their defaults.
     */
    public static void clearRewardState(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().remove("rewarded_time_millis")
                .remove("rewarded_timestamp")
                .remove("pending_reward")
                .remove("verify_reward_timestamp")
                .apply();
    }

    /**
     * DateUtils.isToday compares against the device's local day, so the counter resets on the
     * first call after local midnight. On the very first call the stored 0 is not today, so the
     * timestamp is set and the absent count still reads 0.
     */
    public static void resetDailyConnectIfNeeded(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        long timestamp = preferences.getLong("daily_connect_timestamp", 0);
        if (!DateUtils.isToday(timestamp)) {
            // The timestamp write and the count removal share one editor, so they are applied
            // together.
            preferences.edit().putLong("daily_connect_timestamp", System.currentTimeMillis()).remove("daily_connect_count").apply();
        }
    }

    public static int getCacheServerVersion(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getInt("cache_server_version_code", 0);
    }

    /**
     * Shares notification_status_new with getNotificationStatus.
     */
    public static void setNotificationStatus(Context context, boolean enabled) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("notification_status_new", enabled).apply();
    }

    public static void setUpdateUserInfoTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putLong("update_user_info_time", time).apply();
    }

    /**
     * Unlike the daily count, this counter is never reset by anything in this class.
     */
    public static void setVisibleConnectCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putInt("visible_connect_count", count).apply();
    }

    static void setVpnPassword(Context context, String password) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putString("vpn_password", password).apply();
    }

    /**
     * defValue applies only while the key has never been written.
     */
    public static boolean getNotificationStatus(Context context, boolean defValue) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getBoolean("notification_status_new", defValue);
    }

    /**
     * Reads 0 when the key was never set or after clearPingAndServerListTime removed it.
     */
    public static long getServerListTime(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getLong("server_list_time", 0);
    }

    public static String getCustomServerTabName(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getString("custom_server_tab_name", null);
    }

    /**
     * Reads 0 after resetDailyConnectIfNeeded removes the key on a new day.
     */
    public static int getDailyConnectCount(Context context) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        return preferences.getInt("daily_connect_count", 0);
    }

    /**
     * A null or empty name removes the key, so getCustomServerTabName returns null rather than an
     * empty string.
     */
    public static void setCustomServerTabName(Context context, String tabName) {
        if (TextUtils.isEmpty(tabName)) {
            SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
            preferences.edit().remove("custom_server_tab_name").apply();
        } else {
            SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
            preferences.edit().putString("custom_server_tab_name", tabName).apply();
        }
    }

    /**
     * The count is not tied to a day here; only resetDailyConnectIfNeeded clears it.
     */
    public static void setDailyConnectCount(Context context, int count) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putInt("daily_connect_count", count).apply();
    }

    /**
     * loadUser sets this true whenever it clears a reward.
     */
    public static void setShowRewardExpired(Context context, boolean show) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putBoolean("show_reward_expired", show).apply();
    }

    public static void setTestServerNetwork(Context context, String network) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putString("test_server_network", network).apply();
    }

    /**
     * Per SharedPreferences.Editor, putString with a null tag removes the key, so getUserGroup
     * then returns null.
     */
    public static void setUserGroup(Context context, String tag) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putString("user_group", tag).apply();
    }

    /**
     * Shares server_list_time with getServerListTime, and clearPingAndServerListTime removes it.
     */
    public static void setServerListTime(Context context, long time) {
        SharedPreferences preferences = context.getSharedPreferences("vpn_share_preference", Context.MODE_PRIVATE);
        preferences.edit().putLong("server_list_time", time).apply();
    }
}
