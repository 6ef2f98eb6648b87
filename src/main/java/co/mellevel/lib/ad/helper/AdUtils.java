/*
 * Static helpers for the ad code. They build analytics event maps and pass them to
 * StatAgent.logEvent, check installed packages through PackageManager, open links or store pages
 * with a VIEW intent, and read remote JSON config and manifest meta-data. The three public
 * ad-event loggers all go through logAdEventFull, which names the event eventName followed by
 * groupKey. The remote "fb_limited_config" object drives both the time window in
 * isFacebookAdLimited and the ids from getAdConfigId. No instance state is kept; the only stored
 * value read is a timestamp in the "sdk_pres" preferences.
 */
package co.mellevel.lib.ad.helper;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

public class AdUtils {


    /**
     * Passes -1 as the error code and no extra params, so only adPlatform and isNewUser are sent.
     */
    public static void logAdEvent(Context context, String eventName, String groupKey, String adType) {
        logAdEventFull(context, eventName, groupKey, adType, -1, null);
    }

    /**
     * Private preferences file from which isFacebookAdLimited reads its limit timestamp.
     */
    public static SharedPreferences getSdkPrefs(Context context) {
        return context.getSharedPreferences("sdk_pres", Context.MODE_PRIVATE);
    }

    /**
     * True as soon as one of the four package names resolves; each check is a separate
     * PackageManager lookup.
     */
    public static boolean isFacebookInstalled(Context context) {
        return isAppInstalled(context, "com.facebook.katana") || isAppInstalled(context, "com.facebook.lite")
                || isAppInstalled(context, "com.facebook.orca") || isAppInstalled(context, "com.facebook.mlite");
    }

    /**
     * 打开链接，已安装 Google Play 时交由其处理
     *
     * @param url     目标地址
     */
    public static void openUrl(Context context, String url) {
        if (context == null) {
            return;
        }
        // Any failure, including no activity able to handle the intent, is ignored, so the caller
        // gets no sign that nothing opened.
        try {
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // Setting the package makes the Play Store the only handler; when it is absent, any
            // app that can view the URI may handle it.
            if (isPlayStoreInstalled(context)) {
                intent.setPackage("com.android.vending");
            }
            // Needed so the call also works from a non-activity context such as the application
            // context.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (Exception e) {
        }
    }

    private static boolean isPlayStoreInstalled(Context context) {
        return isAppInstalled(context, "com.android.vending");

    }

    public static void logAdEventWithParams(Context context, String eventName, String groupKey, String adType,
                                            Map<String, String> params) {
        logAdEventFull(context, eventName, groupKey, adType, -1, params);
    }

    /**
     * Returns true only when getApplicationInfo succeeds; a missing package throws
     * NameNotFoundException, which is caught and leaves found false.
     */
    public static boolean isAppInstalled(Context context, String packageName) {
        boolean found = false;
        try {
            if (context.getPackageManager().getApplicationInfo(packageName, 0) != null) {
                found = true;
            }
        } catch (Throwable e) {
        }
        return found;
    }

    /**
     * errorCode must not be -1, because logAdEventFull treats that value as "no error" and leaves
     * out the errorCode entry.
     */
    public static void logAdErrorEvent(Context context, String eventName, String groupKey, String adType, int errorCode) {
        logAdEventFull(context, eventName, groupKey, adType, errorCode, null);
    }

    private static void logAdEventFull(final Context context,
                                       String eventName,
                                       String groupKey,
                                       String adType,
                                       int errorCode,
                                       Map<String, String> params) {
        Map<String, String> map = new HashMap<>();
        map.put("adPlatform", adType);
        map.put("isNewUser", AdConfigManager.userType);
        // Example: errorCode 3 with adType video_admob sends errorCode = "3:video_admob".
        if (-1 != errorCode) {
            map.put("errorCode", errorCode + ":" + adType);
        }

        // Caller params are added last, so a key such as adPlatform in params replaces the value
        // set above.
        if (params != null && !params.isEmpty()) {
            map.putAll(params);
        }

        // The event name is a plain concatenation, e.g. "sdk100_load_" followed by the group key.
        StatAgent.logEvent(context, eventName + groupKey, map);
    }

    public static void openMarket(final Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            // The market: URI is tried first. Only ActivityNotFoundException leads to the web
            // fallback; any other failure, including one thrown by the fallback, ends in the outer
            // catch.
            try {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
                if (isPlayStoreInstalled(context)) {
                    intent.setPackage("com.android.vending");
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (ActivityNotFoundException anfe) {
                // The fallback sets no package, so any app that handles the http URL may open it.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri
                        .parse("http://play.google.com/store/apps/details?id=" + packageName));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            }
        } catch (Exception e) {
        }
    }

    // 上次受限时间距今未超过 limited_hours 小时则返回 true
    public static boolean isFacebookAdLimited(Context context) {
        // The default 0 applies when no timestamp is stored; elapsed hours are then huge and the
        // method returns false.
        long lastTime = getSdkPrefs(context).getLong("fb_native_ad_limited_timestamp", 0L);

        JSONObject json = FirebaseConfigManager.getRemoteJsonObject("fb_limited_config");
        long limitHour = 24L;
        if (json != null) {
            // A missing limited_hours key also gives 24.
            limitHour = json.optInt("limited_hours", 24);
        }
        // Integer division truncates to whole hours. With the default 24, an elapsed 23 h 59 min
        // counts as 23 and returns true, while 24 h returns false. A timestamp in the future gives
        // a negative value and also returns true.
        if ((System.currentTimeMillis() - lastTime) / 1000 / 60 / 60 < limitHour) {
            return true;
        }

        return false;
    }

    /**
     * Unlike the other loggers, this sends only no_ad_msg, e.g. "timeout_video_admob" for noAdMsg
     * "timeout", without adPlatform or isNewUser.
     */
    public static void logNoAdEvent(Context context, String eventName, String groupKey, String adType, String noAdMsg) {
        Map<String, String> map = new HashMap<>();
        map.put("no_ad_msg", noAdMsg + "_" + adType);
        StatAgent.logEvent(context, eventName + groupKey, map);
    }

    public static String getMetaData(Context context, String key) {
        try {
            PackageManager packageManager = context.getPackageManager();
            ApplicationInfo applicationInfo = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // If the manifest has no meta-data, metaData is null; the resulting exception is
            // caught and null is returned. Non-string values such as integers become text through
            // String.valueOf.
            if (applicationInfo.metaData.get(key) != null) {
                return String.valueOf(applicationInfo.metaData.get(key));
            }
        } catch (Throwable e) {
        }
        return null;
    }

    /**
     * Uses the network country ISO and returns "??" when the context, service or code is
     * unavailable or the code is not two letters; for example, "us" becomes "US".
     */
    public static String getCountryCode(Context context) {
        if (context == null) {
            return "??";
        }
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        if (telephonyManager == null) {
            return "??";
        }
        String code = telephonyManager.getNetworkCountryIso();
        if (code != null && code.length() == 2) {
            return code.toUpperCase(Locale.US);
        }
        return "??";
    }

    // fresh 为 true 且配置了 fresh_id 时返回 fresh_id，否则返回 id
    public static String getAdConfigId(String type, boolean fresh) {
        // Reads the same remote object as isFacebookAdLimited. The entry for type must be a JSON
        // object; otherwise getJSONObject throws and null is returned.
        JSONObject data = FirebaseConfigManager.getRemoteJsonObject("fb_limited_config");
        if (data != null) {
            try {
                if (data.has(type)) {
                    JSONObject pidJson = data.getJSONObject(type);
                    String freshId = pidJson.optString("fresh_id");
                    // optString returns an empty string for a missing key. An absent fresh_id
                    // therefore falls through to id, and an absent id yields an empty string
                    // rather than null.
                    if (fresh && !TextUtils.isEmpty(freshId)) {
                        return freshId;
                    } else {
                        return pidJson.optString("id");
                    }
                }
            } catch (Exception e) {
            }
        }
        return null;
    }

    public static void logEvent(Context context, String eventName, Map<String, String> map) {
        Map<String, String> params = new HashMap<>(8);
        final String COUNTRY_KEY = "country";
        // The country is put first, so a country key in map overrides the detected code; a null
        // map sends only the country.
        params.put(COUNTRY_KEY, getCountryCode(context));
        if (null != map) {
            params.putAll(map);
        }
        StatAgent.logEvent(context, eventName, params);
    }

    /**
     * Buckets milliseconds into half-second ranges with exclusive upper bounds: 499 gives
     * "0~0.5s", 500 gives "0.5~1s", 10000 and above give ">10s", and any negative value gives
     * "-1".
     */
    public static String formatLoadTime(long loadTime) {
        if (loadTime < 0) {
            return "-1";
        } else if (loadTime < 500) {
            return "0~0.5s";
        } else if (loadTime < 1000) {
            return "0.5~1s";
        } else if (loadTime < 1500) {
            return "1~1.5s";
        } else if (loadTime < 2000) {
            return "1.5~2s";
        } else if (loadTime < 2500) {
            return "2~2.5s";
        } else if (loadTime < 3000) {
            return "2.5~3s";
        } else if (loadTime < 3500) {
            return "3~3.5s";
        } else if (loadTime < 4000) {
            return "3.5~4s";
        } else if (loadTime < 4500) {
            return "4~4.5s";
        } else if (loadTime < 5000) {
            return "4.5~5s";
        } else if (loadTime < 5500) {
            return "5~5.5s";
        } else if (loadTime < 6000) {
            return "5.5~6s";
        } else if (loadTime < 6500) {
            return "6~6.5s";
        } else if (loadTime < 7000) {
            return "6.5~7s";
        } else if (loadTime < 7500) {
            return "7~7.5s";
        } else if (loadTime < 8000) {
            return "7.5~8s";
        } else if (loadTime < 8500) {
            return "8~8.5s";
        } else if (loadTime < 9000) {
            return "8.5~9s";
        } else if (loadTime < 9500) {
            return "9~9.5s";
        } else if (loadTime < 10000) {
            return "9.5~10s";
        } else {
            return ">10s";
        }
    }
}
