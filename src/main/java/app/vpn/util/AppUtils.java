/*
 * Static helpers for process and version lookups, connectivity checks, analytics logging, account
 * level, resources and the update prompt. Every analytics call ends in StatAgent.logEvent with
 * country and network added, and one variant also records whether the VPN is running.
 * updateUserType writes AppFlags.memberLevel and trackEventIfAllowed reads AppFlags.adShowing, so
 * both share state with the rest of the app. getUpdateMessage throttles itself through two
 * PrefsHelper keys: the last show time and the number of shows that day.
 */
package app.vpn.util;

import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.base.AdLog;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class AppUtils {
    /**
     * Scans the running processes for a matching pid; returns null when the service is
     * unavailable, the list is null or no entry matches.
     */
    public static String getProcessName(Context c, int pid) {
        ActivityManager am = (ActivityManager) c.getSystemService(Context.ACTIVITY_SERVICE);
        List<ActivityManager.RunningAppProcessInfo> runningApps = (am != null ? am.getRunningAppProcesses() : null);
        if (runningApps == null) {
            return null;
        }
        for (ActivityManager.RunningAppProcessInfo procInfo : runningApps) {
            if (procInfo.pid == pid) {
                return procInfo.processName;
            }
        }
        return null;
    }

    /**
     * Falls back to 0 when the package lookup fails, so isAppVersionAtLeast is then false for any
     * positive threshold.
     */
    private static int getVersionCode(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }

    public static String getVersionName(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            return "1.0";
        }
    }

    /**
     * Catches every Throwable, so any lookup failure counts as not installed.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return info != null;
        } catch (Throwable e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Goes through trackEventWithParams, so it adds vpn_connected and, unlike trackEvent, is not
     * suppressed while an ad is showing.
     */
    public static void logEvent(Context context, String eventName) {
        trackEventWithParams(context, eventName, null);
    }

    public static String getCountryCode(Context context) {
        return AppInfoUtils.getCountryCode(context);
    }

    /**
     * Example: installed code 120 with threshold 121 gives false, and 121 gives true.
     */
    public static boolean isAppVersionAtLeast(Context context, int versionCode) {
        return getVersionCode(context) >= versionCode;
    }

    public static boolean isEuropeanCountry(String countryCode) {
        String[] euroCountries = new String[]{"AT", "BE", "BG", "HR", "CY", "CZ", "DK",
                "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT",
                "NL", "PL", "PT", "RO", "SK", "SI", "ES", "SE", "GB"};

        // countryCode must be non-null. Upper-casing in Locale.US keeps codes such as "it" from
        // changing letters under a device locale with different casing rules.
        return Arrays.asList(euroCountries).contains(countryCode.toUpperCase(Locale.US));
    }

    public static boolean isNotConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing service, no active network and a network that is not connected all count as
        // not connected.
        if (cm == null) return true;
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info == null || !info.isConnected();
    }

    public static boolean isNotOnWifi(Context context) {
        // Only a connected active network of Wi-Fi type returns false; a null context returns
        // true.
        if (context == null) return true;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        return activeNetwork == null || !activeNetwork.isConnected() || activeNetwork.getType() != ConnectivityManager.TYPE_WIFI;
    }

    public static void trackEvent(Context context, String eventName) {
        trackEventIfAllowed(context, eventName, null);
    }

    public static void trackEventIfAllowed(Context context, String event, Map<String, String> param) {
        // Drops the event entirely while an ad is showing. Caller params are added last, so they
        // override the country and network defaults.
        if (!AppFlags.adShowing) {
            Map<String, String> map = new HashMap<>();
            map.put("country", AppUtils.getCountryCode(context));
            map.put("network", VpnUtils.getNetworkStatus(context));
            if (param != null) map.putAll(param);
            StatAgent.logEvent(context, event, map);
        }
    }

    public static void trackEventWithParams(Context context, String event, Map<String, String> param) {
        Map<String, String> map = new HashMap<>(8);

        map.put("country", AppUtils.getCountryCode(context));
        map.put("network", VpnUtils.getNetworkStatus(context));
        // Unlike trackEventIfAllowed, this always logs and also records whether the VPN is
        // running.
        map.put("vpn_connected", String.valueOf(VpnManager.getInstance(context).isVpnRunning()));
        if (param != null) map.putAll(param);

        StatAgent.logEvent(context, event, map);
    }

    public static void updateUserType(Context context) {
        // Three levels: a non-VIP user is FREE; a VIP user with a non-empty custom server tab name
        // is CUSTOM; any other VIP user is VIP.
        if (!ServerCache.isVip()) {
            AppFlags.memberLevel = AccountType.FREE.code;
            return;
        }

        if (!TextUtils.isEmpty(VpnPrefs.getCustomServerTabName(context))) {
            AppFlags.memberLevel = AccountType.CUSTOM.code;
        } else {
            AppFlags.memberLevel = AccountType.VIP.code;
        }
    }

    public static int dpToPx(Context context, float dpValue) {
        // The cast truncates: 1.5 dp at density 3 gives 4.5, which becomes 4.
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue,
                context.getResources().getDisplayMetrics());
    }

    public static Drawable getFlagDrawable(Context context, String countryCode) {
        Drawable drawable = null;
        try {
            // Looks up a drawable named flag_ plus the lower-cased code, e.g. "US" gives flag_us.
            // An unknown name or a null code throws, which is caught and logged, so the method
            // returns null.
            int resId = context.getResources().getIdentifier(
                    String.format("flag_%s", countryCode.toLowerCase(Locale.US)),
                    "drawable",
                    context.getApplicationInfo().packageName);
            drawable = ContextCompat.getDrawable(context, resId);
        } catch (Exception e) {
            AdLog.log(e.getMessage());
        }
        return drawable;
    }

    public static boolean isNetflix(ServerInfo server) {
        // Matches any server whose area contains "netflix" in any case.
        return server != null
                && !TextUtils.isEmpty(server.area)
                && server.area.toLowerCase(Locale.US).contains("netflix");
    }

    public static void openStoreListing(Context context, String packageName) {
        if (context == null) return;

        try {
            try {
                Intent storeIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + packageName));
                if (isPackageInstalled(context, "com.android.vending")) {
                    storeIntent.setPackage("com.android.vending");
                }
                context.startActivity(storeIntent);
            } catch (ActivityNotFoundException e) {
                Intent marketIntent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + packageName));
                marketIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(marketIntent);
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * @return the numbered update notes, or an empty string when no update prompt should be shown
     */
    public static String getUpdateMessage(Context context) {
        if (isNotConnected(context)) return "";

        JSONObject config = FirebaseConfigManager.getJsonObjectWithFallback("app_config.json");
        if (config == null) return "";

        // A missing time reads as 0, which is never today, so the first run resets the count and
        // also passes the interval check below.
        long lastShowUpdateTime = PrefsHelper.getLong(context, "key_last_show_update_millis");
        if (!DateUtils.isToday(lastShowUpdateTime)) {
            // The count resets whenever the last show was not today, so max_times limits shows per
            // calendar day.
            PrefsHelper.putInt(context, "show_update_times", 0);
        }


        JSONObject js = config.optJSONObject("update");
        if (js == null) return "";

        // Absent keys fall back to false or 0: max_times 0 blocks every prompt, and latest_version
        // 0 is met by any installed version.
        boolean enable = js.optBoolean("enable");
        int maxTimes = js.optInt("max_times");
        int intervalHour = js.optInt("interval_hour");
        int latestVersionCode = js.optInt("latest_version");
        JSONArray descJs = js.optJSONArray("desc");

        StringBuilder sb = new StringBuilder();
        if (descJs != null) {
            for (int i = 0; i < descJs.length(); i++) {
                int index = i + 1;
                // Numbers the notes from 1, e.g. ["Faster", "Fixes"] becomes "1. Faster\n2.
                // Fixes\n".
                sb.append(index).append(". ").append(descJs.optString(i)).append("\n");
            }
        }


        int showTimes = PrefsHelper.getInt(context, "show_update_times");

        if (!enable) return "";
        if (isAppVersionAtLeast(context, latestVersionCode)) return "";
        long diff = System.currentTimeMillis() - lastShowUpdateTime;
        // Integer division gives whole hours. Last shown 30 h ago with interval_hour 24 gives
        // remain 6 and passes, while 23.9 h gives 23, remain -1, and blocks.
        long hour = diff / 1000 / 60 / 60;
        long remain = hour - intervalHour;

        if (remain < 0) return "";
        if (showTimes >= maxTimes) return "";

        // The show is recorded only after every check passes, so refused calls leave the time and
        // count untouched. A missing desc still records a show and returns empty notes.
        PrefsHelper.putLong(context, "key_last_show_update_millis", System.currentTimeMillis());
        PrefsHelper.putInt(context, "show_update_times", showTimes + 1);
        return sb.toString();
    }

    public static String getFormattedString(Context context, int id, String text) {
        return context.getString(id, text);
    }

    public static SpannableString getPrivacyPolicyText(Context context) {
        String mainText = context.getString(R.string.privacy_policy_main_page);
        String privacyText = context.getString(R.string.privacy_policy);

        // The main string must contain the privacy string; otherwise start is -1 and setSpan
        // rejects the range.
        int start = mainText.indexOf(privacyText);
        int end = start + privacyText.length();

        SpannableString spannableString = new SpannableString(mainText);
        spannableString.setSpan(new PrivacyPolicySpan(context), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(context, R.color.colorCancelTips)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

        return spannableString;
    }

    public static Drawable createRoundedBackground(int color) {
        GradientDrawable gradientDrawable = new GradientDrawable();
        // A 999 px radius rounds both ends fully on views of ordinary height, giving a pill shape.
        gradientDrawable.setCornerRadius(999);
        gradientDrawable.setColor(color);
        return gradientDrawable;
    }

    public static boolean isIndonesia(Context context) {
        // The literal is the receiver, so a null country code gives false instead of throwing; the
        // same holds for isIran.
        return "ID".equalsIgnoreCase(AppUtils.getCountryCode(context));
    }

    public static boolean isIran(Context context) {
        return "IR".equalsIgnoreCase(AppUtils.getCountryCode(context));
    }
}
