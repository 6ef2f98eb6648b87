/*
 * Process-wide store of connection and launch counters and a main-page flag, kept in the
 * "master_sharepreference" SharedPreferences file, the same file name AdPreloader passes to
 * AdConfigManager. getInstance builds the single instance from the application context, so the
 * held preferences keep no activity alive. Each setter writes one key with apply(): the new value
 * can be read at once while the disk write finishes in the background. Every getter defaults to 0
 * or false for a missing key.
 */
package app.ads.helper;

import android.content.Context;
import android.content.SharedPreferences;

public class ConnectStateManager {

    private static ConnectStateManager instance;
    private final SharedPreferences prefs;
    private final String connectedSuccCountKey = "connected_succ_count";
    private final String failedTimesKey = "failed_times";
    private final String showMainPagePolicyKey = "show_main_page_policy";

    private ConnectStateManager(Context ctx) {
        this.prefs = ctx.getApplicationContext()
                .getSharedPreferences("master_sharepreference", Context.MODE_PRIVATE);
    }

    /**
     * The context is used only on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static ConnectStateManager getInstance(Context ctx) {
        if (instance == null) {
            synchronized (ConnectStateManager.class) {
                if (instance == null) {
                    instance = new ConnectStateManager(ctx);
                }
            }
        }
        return instance;
    }

    public void setConnectedSuccCount(int count) {
        writeInt(connectedSuccCountKey, count);
    }

    public int getConnectedSuccCount() {
        return readInt(connectedSuccCountKey);
    }

    public void setLaunchCount(int num) {
        writeInt("launch_count", num);
    }

    public int getLaunchCount() {
        return readIntOr("launch_count", 0);
    }

    public void setFailedTimes(int num) {
        writeInt(failedTimesKey, num);
    }

    public int getFailedTimes() {
        return readIntOr(failedTimesKey, 0);
    }

    /**
     * Returns true until markMainPageShown has stored true under show_main_page_policy.
     */
    public boolean isFirstMainPageVisit() {
        return !readBoolean(showMainPagePolicyKey);
    }

    public void markMainPageShown() {
        writeBoolean(showMainPagePolicyKey, true);
    }

    /**
     * key_first_launch_time is not written here; the same key name is passed to
     * AdConfigManager.setupPrefsAndAnalytics, and 0 is returned while the key is absent.
     */
    public long getFirstLaunchTime() {
        return readLong("key_first_launch_time", 0L);
    }

    private void writeInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private int readInt(String key) {
        return prefs.getInt(key, 0);
    }

    private int readIntOr(String key, int defaultValue) {
        return prefs.getInt(key, defaultValue);
    }

    private void writeBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private boolean readBoolean(String key) {
        return prefs.getBoolean(key, false);
    }

    private long readLong(String key, long defaultValue) {
        return prefs.getLong(key, defaultValue);
    }
}
