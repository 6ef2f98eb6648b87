/*
 * Builds per-placement ad lists from a remote JSON config and keeps one shared cache of ad objects
 * keyed by unit id. A single instance is created once by setupPrefsAndAnalytics, which also
 * records the first launch time and sets analytics user properties; loadConfig later reads that
 * same time and treats installs under four days old as fresh. loadConfig walks the config's
 * ad_placement and id_config sections, picks an id per entry using a random bucket fixed for the
 * process, and reuses or creates ad objects through adCache. Cached ads are removed from adCache
 * when the bucket misses their group. isBannedDevice filters devices by brand, model and SDK
 * level.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.AdmobInterstitialAd;
import co.mellevel.lib.ad.fullscreen.AppLovinInterstitialAd;
import co.mellevel.lib.ad.fullscreen.FacebookInterstitialAd;
import co.mellevel.lib.ad.fullscreen.HomeInterstitialAd;
import co.mellevel.lib.ad.fullscreen.MoPubInterstitialAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.ad.model.PlacementInfo;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdLoader;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.reward.AdmobRewardedVideo;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.util.AppInfoUtils;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdConfigManager {
    /**
     * Set only inside setupPrefsAndAnalytics; once it is non-null, later setup calls return at
     * once.
     */
    private static AdConfigManager instance;
    /**
     * Last config fetched by loadConfig; getAdPlacements reads it, so loadConfig must set it
     * before that call.
     */
    private static JSONObject remoteConfig;
    /**
     * Shared across loadConfig calls, so an id that appears again keeps the same ad object;
     * native_fb ads are keyed by the id from AdUtils.getAdConfigId when that is non-empty.
     */
    static HashMap<String, BaseAd> adCache = new HashMap<>();

    /**
     * Lazily builds the instance with the default preference name and launch-time key; both this
     * and setupPrefsAndAnalytics are static synchronized, so they share the class lock and only
     * one instance is built.
     */
    public static synchronized AdConfigManager getInstance(Context context) {
        if (instance == null) {
            initialize(context);
        }
        return instance;
    }

    /**
     * Passing nulls keeps the current prefsName and firstLaunchKey, and nothing happens if an
     * instance already exists.
     */
    public static void initialize(Context context) {
        setupPrefsAndAnalytics(context, null, null);
    }

    /**
     * Reads a stored flag from the SDK preferences: 0 means allowed and any other value means
     * disabled. The first check that sees 1 logs a device-info event and writes 2, so that event
     * is sent once per stored 1.
     */
    private static boolean isMopubNativeDisabled(Context context) {
        SharedPreferences prefs = AdUtils.getSdkPrefs(context);
        int mopubStatus = prefs.getInt("mopub_native_ad_status", 0);
        if (mopubStatus == 0) return false;
        if (mopubStatus == 1) {
            Map<String, String> params = new HashMap<>();
            params.put("brand", Build.BRAND);
            params.put("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
            params.put("model", Build.MODEL);
            StatAgent.logEvent(context, "mopub_ads_not_responding", params);
            AdUtils.getSdkPrefs(context).edit().putInt("mopub_native_ad_status", 2).apply();
        }
        return true;
    }

    public static boolean fullAdShowing = false;
    public static boolean disabled = false;

    /**
     * Returns true when the device matches the ban rules stored under the sdk key, and false for
     * an empty key. Brand and model rules apply only when the current SDK level is listed in
     * ban_sdk_versions; a missing or malformed array throws JSONException and the method returns
     * false.
     */
    public static boolean isBannedDevice(String sdk) {
        if (TextUtils.isEmpty(sdk)) return false;
        int sdkVersion = Build.VERSION.SDK_INT;
        String brand = Build.BRAND;
        // This built-in brand list applies only to du_ad_ban_config below API 21 and runs before
        // any remote lookup, so it bans even when no remote config exists.
        if (sdkVersion < 21 && TextUtils.equals(sdk, "du_ad_ban_config")) {
            String[] duBannedBrand = new String[]{"Xiaomi", "HTC", "Lenovo", "alps", "JYL", "Huawei", "Sony", "Oppo", "asus", "Acer"};
            for (String bannedBrand : duBannedBrand) {
                if (bannedBrand.equalsIgnoreCase(brand)) {
                    return true;
                }
            }
        }
        JSONObject config = FirebaseConfigManager.getJsonObjectWithFallback(sdk);
        if (config == null) {
            return false;
        }
        try {
            JSONArray banSdkVersions = config.getJSONArray("ban_sdk_versions");
            boolean hasSdkVersion = false;
            if (banSdkVersions != null) {
                for (int i = 0; i < banSdkVersions.length(); i++) {
                    int version = banSdkVersions.getInt(i);
                    if (sdkVersion == version) {
                        hasSdkVersion = true;
                        break;
                    }
                }
            }

            if (hasSdkVersion) {
                JSONArray bands = config.optJSONArray("ban_brands");
                if (bands != null) {
                    for (int i = 0; i < bands.length(); i++) {
                        String string = bands.getString(i);
                        if (!TextUtils.isEmpty(string) && string.equalsIgnoreCase(brand)) {
                            return true;
                        }
                    }
                }

                // Models match by substring after lower-casing both sides, so a rule "abc" bans
                // model "ABC-12", while brands need a whole, case-insensitive match.
                String model = Build.MODEL;
                if (!TextUtils.isEmpty(model)) {
                    model = model.toLowerCase(Locale.US);
                    JSONArray models = config.optJSONArray("ban_models");
                    if (models != null) {
                        for (int i = 0; i < models.length(); i++) {
                            String string = models.getString(i);
                            if (!TextUtils.isEmpty(string) && model.contains(string.toLowerCase(Locale.US))) {
                                return true;
                            }
                        }
                    }
                }
            }

        } catch (JSONException ignored) {
        }

        return false;
    }

    /**
     * Keys come back in the JSON object's iteration order; remoteConfig must already be set, which
     * loadConfig does before calling this.
     */
    private ArrayList<String> getAdPlacements() {
        return getKeys(remoteConfig.optJSONObject("ad_placement"));
    }

    private BaseAd getCachedAd(String key) {
        return adCache.get(key);
    }

    /**
     * Rewritten on each loadConfig call: newUser within four days of the recorded first launch,
     * oldUser after.
     */
    public static String userType = "newUser";
    private static String prefsName = "app.prefs";
    private static String firstLaunchKey = "first_launch_time";

    /**
     * Records the first launch time and sets the analytics user properties.
     */
    public static synchronized void setupPrefsAndAnalytics(Context context, String prefName, String timeKey) {
        // Only the first call takes effect; later calls, even with a different prefName or
        // timeKey, return without changing anything.
        if (AdConfigManager.instance != null) {
            return;
        }

        instance = new AdConfigManager();

        if (!TextUtils.isEmpty(prefName)) {
            prefsName = prefName;
        }

        if (!TextUtils.isEmpty(timeKey)) {
            firstLaunchKey = timeKey;
        }

        Context appContext = context.getApplicationContext();
        SharedPreferences sp = appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE);

        // A stored 0 means no launch was recorded yet, so the current time is saved once and kept
        // by later calls.
        long firstLaunchTime = sp.getLong(firstLaunchKey, 0);
        if (firstLaunchTime == 0) {
            firstLaunchTime = System.currentTimeMillis();
            appContext.getSharedPreferences(prefsName, Context.MODE_PRIVATE).edit().putLong(firstLaunchKey, firstLaunchTime).apply();
        }

        // 4 * 24 * 3600 * 1000L is 345,600,000 ms, four days; the trailing L makes the last
        // multiply run in long arithmetic.
        boolean isFreshUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 3600 * 1000L;
        if (isFreshUser) {
            FirebaseAnalytics.getInstance(appContext).setUserProperty("ad_user", "fresh");
        } else {
            FirebaseAnalytics.getInstance(appContext).setUserProperty("ad_user", "old");
        }

        FirebaseAnalytics.getInstance(appContext).setUserProperty("version_code", String.valueOf(AppInfoUtils.getVersionCode(appContext)));

        FirebaseAnalytics.getInstance(appContext).setUserProperty("os_sdk_int", String.valueOf(Build.VERSION.SDK_INT));
    }

    // random bucket 0-99 used for the mix and placement ratios
    private static int bucket = new Random(System.currentTimeMillis()).nextInt(100);

    /**
     * Maps each placement whose value is a JSON object to a PlacementInfo, reading the remote file
     * named configName plus ".json". Returns an empty map when that file or its ad_placement or
     * id_config section is missing. Ads are created only for ids not yet in adCache; cached ones
     * are reused and get their timeout and group key overwritten.
     */
    HashMap<String, PlacementInfo> loadConfig(Context context, String configName) {
        SharedPreferences sp = context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
        // If setup never ran, the stored time is 0, so the user counts as not fresh.
        long firstLaunchTime = sp.getLong(firstLaunchKey, 0);

        boolean isFreshUser = System.currentTimeMillis() - firstLaunchTime < 4 * 24 * 3600 * 1000L;
        userType = isFreshUser ? "newUser" : "oldUser";

        HashMap<String, PlacementInfo> configMap = new HashMap<>();
        String configFile = configName + ".json";
        remoteConfig = FirebaseConfigManager.getJsonObjectWithFallback(configFile);
        if (remoteConfig == null) {
            StatAgent.logEvent(context, "sdk101_remote_config_json_empty");
            return configMap;
        }

        // Stored on AdManager before the sections are checked, so it is recorded even when they
        // are missing.
        AdManager.lastConfig = remoteConfig.toString();

        JSONObject placements = remoteConfig.optJSONObject("ad_placement");
        JSONObject idConfig = remoteConfig.optJSONObject("id_config");
        if (placements == null || idConfig == null) return configMap;

        for (String placement : getAdPlacements()) {
            JSONObject pmConfig = placements.optJSONObject(placement);
            if (pmConfig == null) continue;
            BaseAd baseAd;
            ArrayList<BaseAd> placementAdList = new ArrayList<>();

            PlacementInfo pi = new PlacementInfo();
            pi.setPlacementName(placement);
            // A placement is enabled when enable is absent.
            pi.setEnabled(pmConfig.optBoolean("enable", true));

            try {
                JSONArray ids = pmConfig.optJSONArray("config");
                boolean autoReload = pmConfig.optBoolean("auto_reload", false);
                // An absent or empty config array still registers the placement, with an empty ad
                // list.
                if (ids == null || ids.length() == 0) {
                    pi.setAds(placementAdList);
                    configMap.put(placement, pi);
                    continue;
                }
                // Running sum of placement_ratio values in this placement; an entry wins when
                // bucket is below the sum so far.
                int accumulationRatio = 0;
                boolean match = false;

                for (int i = 0; i < ids.length(); i++) {
                    JSONObject config = idConfig.optJSONObject(ids.getString(i));
                    if (config == null) continue;
                    String type = config.optString("type");
                    String id = config.optString("id");
                    String freshId = config.optString("fresh_id");
                    String mixId = config.optString("mix_id");
                    String mixFreshId = config.optString("mix_fresh_id");

                    int mixRatio = config.optInt("mix_ratio", 0);
                    int cachedDuration = config.optInt("cached_mins", -1);

                    // Example: with mix_ratio 20, a bucket of 0 to 19 swaps in mix_id, and the
                    // fresh id becomes mix_fresh_id or, when that is empty, mix_id. The bucket is
                    // fixed per process, so the choice holds until restart.
                    if (bucket < mixRatio) {
                        if (!TextUtils.isEmpty(mixId)) {
                            id = mixId;
                            freshId = TextUtils.isEmpty(mixFreshId) ? mixId : mixFreshId;
                        }
                    }

                    // Fresh users then take the fresh id, which overrides even a mix id picked
                    // above.
                    if (isFreshUser) {
                        if (!TextUtils.isEmpty(freshId)) {
                            id = freshId;
                        }
                    }

                    // Entries with ratio 100 are always used. The rest form one group: ratios 30
                    // and 50 with bucket 40 give sums 30 then 80, so the first entry loses, the
                    // second wins, and later group entries are skipped. With bucket 90 no entry in
                    // the group wins.
                    int placementRatio = config.optInt("placement_ratio", 100);
                    if (placementRatio != 100) {
                        //match 整个分组逻辑算作一个ID
                        if (match) {
                            continue;
                        }
                        accumulationRatio += placementRatio;
                        if (bucket < accumulationRatio) {
                            match = true;
                        } else {
                            //没中
                            //没中就删掉
                            String cachedId = "native_fb".equals(type) ? AdUtils.getAdConfigId(placement, isFreshUser) : null;
                            baseAd = adCache.remove(TextUtils.isEmpty(cachedId) ? id : cachedId);
                            if (baseAd != null) {
                                AdManager.releaseAd(baseAd);
                            }
                            continue;
                        }
                    }

                    // Reset so that a type which builds nothing leaves no ad to add below.
                    baseAd = null;
                    switch (type) {
                        case "full_admob":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AdmobInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_mp":
                            baseAd = getCachedAd(id);
                            // Below API 21 an uncached full_mp id yields no ad.
                            if (baseAd == null && Build.VERSION.SDK_INT >= 21) {
                                baseAd = new MoPubInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_fb":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new FacebookInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_applovin":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AppLovinInterstitialAd(context, id, autoReload);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "full_home":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new HomeInterstitialAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_du":
                            // On banned devices no ad is returned, even one already cached for
                            // this id.
                            if (!isBannedDevice("du_ad_ban_config")) {
                                baseAd = getCachedAd(id);
                                if (baseAd == null) {
                                    // The id must parse as an integer; otherwise the exception
                                    // reaches the catch below and ends this placement's loop.
                                    baseAd = new DuNativeAdLoader(context, Integer.valueOf(id));
                                    ((DuNativeAdLoader) baseAd).setFbIds(config.optJSONArray("fbids"));
                                    adCache.put(id, baseAd);
                                }
                            }
                            break;
                        case "native_fb":
                            String fbId = AdUtils.getAdConfigId(placement, isFreshUser);
                            if (TextUtils.isEmpty(fbId)) {
                                fbId = id;
                            }
                            baseAd = getCachedAd(fbId);
                            // A cached ad is still used when the AdUtils limit check returns true;
                            // only creating a new one is blocked.
                            if (baseAd == null && !AdUtils.isFacebookAdLimited(context)) {
                                boolean needRetry = config.optBoolean("need_retry_for_error", true);
                                baseAd = new FacebookNativeAdLoader(context, fbId, needRetry);
                                adCache.put(fbId, baseAd);
                            }
                            break;
                        case "native_mp":
                            baseAd = getCachedAd(id);
                            // The disabled check runs only on a cache miss, so its one-time event
                            // fires only when a new ad would be built.
                            if (baseAd == null && !isMopubNativeDisabled(context)) {
                                baseAd = new MoPubNativeAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_home":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new HomeNativeAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "native_advanced_admob":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AdmobNativeAd(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        case "video_admob":
                            baseAd = getCachedAd(id);
                            if (baseAd == null) {
                                baseAd = new AdmobRewardedVideo(context, id);
                                adCache.put(id, baseAd);
                            }
                            break;
                        // Unknown types, including a missing type that optString turns into an
                        // empty string, produce no ad.
                        default:
                            baseAd = null;
                            break;
                    }

                    // Each ad picked here, new or cached, takes this entry's cached_mins and this
                    // placement as its group key; an id shared by several placements keeps the
                    // last one written.
                    if (baseAd != null) {
                        baseAd.setTimeoutMinutes(cachedDuration);
                        baseAd.setGroupKey(placement);
                        placementAdList.add(baseAd);
                    }
                }
            } catch (Exception ignored) {
                // Any exception stops the remaining entries of this placement, and the ads
                // gathered so far are still stored below.
                StatAgent.logEvent(context, "sdk100_ad_config_json_exception");
            }

            pi.setAds(placementAdList);
            configMap.put(placement, pi);
        }

        return configMap;
    }


    /**
     * A null object gives an empty list.
     */
    private ArrayList<String> getKeys(JSONObject optJSONObject) {
        ArrayList<String> keys = new ArrayList<>();

        if (optJSONObject == null) return keys;
        for (Iterator<String> i = optJSONObject.keys(); i.hasNext(); ) {
            keys.add(i.next());
        }
        return keys;
    }

    /**
     * Hands the activity to each cached ad whose type is full_mp; the cast expects that type to
     * come only from the interstitial class created for full_mp.
     */
    public void setMoPubActivity(Activity activity) {
        for (Map.Entry<String, BaseAd> entry : adCache.entrySet()) {
            BaseAd ad = entry.getValue();
            String type = ad.getAdType();
            if (type.equals("full_mp")) {
                ((MoPubInterstitialAd) ad).setActivity(activity);
            }
        }
    }

    /**
     * Destroys each cached full_mp ad but leaves its entry in adCache.
     */
    public void releaseFullAds() {
        for (Map.Entry<String, BaseAd> entry : adCache.entrySet()) {
            BaseAd ad = entry.getValue();
            String type = ad.getAdType();
            if (type.equals("full_mp")) {
                ((MoPubInterstitialAd) ad).destroy();
            }
        }
    }
}
