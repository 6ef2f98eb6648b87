/*
 * Collects device and app facts for the VIP purchase code and reports results. It reads manifest
 * metadata and version names, checks for an executable su binary, reads the network country,
 * broadcasts purchase outcomes as intents and logs stat events. sendVipStat builds an event name
 * from a string resource and passes it through sendStat, which adds connection, Wi-Fi and country
 * fields before logging. All methods are static and keep no state.
 */
package co.mellevel.lib.e.util;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.util.AppInfoUtils;
import co.mellevel.lib.vip.VipStringIds;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class VipUtils {

    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo appInfo = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the metaData bundle is missing, this line throws inside the try and the caller
            // gets an empty string instead.
            return String.valueOf(appInfo.metaData.get(key));
        } catch (Throwable e) {
            e.printStackTrace();
        }
        return "";
    }

    public static String getAppVersionName(Context context) {
        return getVersionName(context, context.getPackageName());
    }

    public static String buildVipKey(Context context, String key) {
        // For package p and key "play_buy_result", this yields p + ".vipsdk.play_buy_result",
        // which keeps the action unique per app.
        return context.getPackageName() + ".vipsdk." + key;
    }

    public static String getVersionName(Context context, String packageName) {
        // Returned when the package isn't installed; an installed package returns its versionName
        // as is.
        String version = "1.0";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(packageName, 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return version;
    }

    /**
     * Checks only the two listed su paths; a file must both exist and show an owner execute bit in
     * ls output.
     */
    public static boolean isRooted() {
        File f = new File("/system/bin/su");
        if (f.exists() && isExecutable("/system/bin/su")) {
            return true;
        }
        f = new File("/system/xbin/su");
        if (f.exists() && isExecutable("/system/xbin/su")) {
            return true;
        }
        return false;
    }

    public static String getAndroidVersion() {
        return Build.VERSION.RELEASE;
    }

    // Checks the owner permission flag of "ls -l" output for 's' or 'x'
    private static boolean isExecutable(String file) {
        Process p = null;
        try {
            p = Runtime.getRuntime().exec("ls -l " + file);
            String output = new BufferedReader(new InputStreamReader(p.getInputStream())).readLine();
            if (output != null && output.length() >= 4) {
                // Only the first output line is read: "-rwsr-xr-x" has 's' at index 3 and gives
                // true, while "-rw-r--r--" has '-' there and gives false.
                char flags = output.charAt(3);
                return flags == 's' || flags == 'x';
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (p != null) {
                p.destroy();
            }
        }
        return false;
    }

    public static String getCountryCode(Context context) {
        if (context == null) return "??";

        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String countryCode = tm.getNetworkCountryIso();
        // A code such as "us" becomes "US"; an empty or malformed value falls back to "??", the
        // same result as a null context.
        if (countryCode != null && countryCode.length() == 2) {
            countryCode = countryCode.toUpperCase(Locale.US);
        } else {
            countryCode = "??";
        }
        return countryCode;
    }

    public static void sendBuyResult(Context context, String productId, boolean buySuccessful) {
        sendBuyResult(context, productId, buySuccessful, 999);
    }

    public static void sendBuyResult(Context context, String productId, boolean buySuccessful, int failedCode) {
        Intent intent = new Intent(buildVipKey(context, "play_buy_result"));
        intent.putExtra("key_play_buy_product_id", productId);
        intent.putExtra("play_buy_successful", buySuccessful);
        // The value 999 means no failure code, so the extra is left out; a real code of 999
        // therefore can't be sent through this method.
        if (failedCode != 999) {
            intent.putExtra("play_buy_failed_code", failedCode);
        }

        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void sendStat(Context context, String event, String name, String value) {
        Map<String, String> map = new HashMap<>();
        map.put("vpn_connected", ACVpnService.isVpnConnected() ? "yes" : "no");
        map.put("is_wifi", VpnUtils.isWifiConnected(context) ? "yes" : "no");
        map.put("country", AppInfoUtils.getCountry(context));
        // The extra pair is added only when both parts are non-null; a name of vpn_connected,
        // is_wifi or country would replace that field.
        if (name != null && value != null) {
            map.put(name, value);
        }

        StatAgent.logEvent(context, event, map);
    }

    public static void sendVipStat(Context context, String action, String type) {
        // VIP users produce no stat here; otherwise the event name is the vip_stats format filled
        // with the action and "succ".
        if (ServerCache.isVip()) return;

        String eventName = context.getString(VipStringIds.vip_stats, action, "succ");
        sendStat(context, eventName, "type", type);
    }

}
