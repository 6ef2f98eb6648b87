/*
 * Keeps a process-wide table of ad placements, each a priority-ordered list of ads read from a
 * named config by initAds, and hands out the first loaded ad of a placement through getReadyAd and
 * its wrappers. Instances made by AdManagerBuilder drive loading for one placement, filtering its
 * ads by network type and either working on all of them or stopping at the first one acted on.
 * Show-expected and no-ad events are throttled per placement through a shared timestamp map that
 * loadAds resets. Lookups return null until initAds has filled the table, and releaseAll destroys
 * the cached ads and empties it.
 */
package co.mellevel.lib.ad;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.FacebookInterstitialAd;
import co.mellevel.lib.ad.fullscreen.MoPubInterstitialAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.ad.model.PlacementInfo;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.DuNativeAdLoader;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.calvanor.nill.base.DuAdNetwork;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    /**
     * Last event time in milliseconds, keyed by placement name plus "_ad_show" or "_no_ad_show";
     * every read and write locks on this map.
     */
    private static final Map<String, Long> lastShowTimes = new HashMap<>();
    /**
     * Placement name to its config. Null until the first initAds, replaced as a whole by each
     * initAds and emptied by releaseAll.
     */
    private static volatile HashMap<String, PlacementInfo> adGroups;
    /**
     * Set while initAds walks the placements; releaseAll returns without touching anything while
     * it is true.
     */
    private static volatile boolean initializing = false;
    /**
     * Key given to the last initAds, reused by loadAds when it has to initialize on its own.
     */
    private static String configKey;
    /**
     * Compared with the text of the remote config JSON in initAds; when they match, an update call
     * returns early.
     */
    static String lastConfig;
    private Context context;
    private String placement;
    private boolean reload;
    private List<String> includeNetworks;
    private List<String> excludeNetworks;
    private boolean parallel;
    private boolean forceLoad;
    private String scene;
    private boolean fallbackShow;

    private AdManager(AdManagerBuilder builder) {
        this.context = builder.context;
        this.placement = builder.placement;
        this.reload = builder.reload;
        this.includeNetworks = builder.includeNetworks;
        this.excludeNetworks = builder.excludeNetworks;
        this.parallel = builder.parallel;
        this.forceLoad = builder.forceLoad;
        this.scene = builder.scene;
        this.fallbackShow = builder.fallbackShow;
    }

    /**
     * Same as getReadyAd with both the show-expected event and the no-ad report turned on.
     */
    public static BaseAd getAd(Context context, String groupName) {
        return getLoadedAd(context, groupName, true);
    }

    public static BaseAd getLoadedAd(Context context, String groupName, boolean report) {
        return getReadyAd(context, groupName, true, report);
    }

    private static void recordShowExpected(Context context, String groupName) {
        synchronized (lastShowTimes) {
            Long lastShow = lastShowTimes.get(groupName + "_ad_show");
            // Logs at most once per 20 seconds per placement: a call at t=0 logs and stamps, one
            // at t=15000 ms is dropped, one at t=25000 ms logs again. Exactly 20000 ms does not
            // log, since the test is strict.
            if (lastShow == null || System.currentTimeMillis() - lastShow > 20000) {
                StatAgent.logEvent(context, "sdk100_show_expected_" + groupName);
                lastShowTimes.put(groupName + "_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Destroys every cached ad and empties the placement table. It is a no-op while initAds is
     * running.
     */
    public static synchronized void releaseAll() {
        if (initializing) {
            return;
        }
        if (AdConfigManager.adCache != null && !AdConfigManager.adCache.isEmpty()) {
            Iterator<Map.Entry<String, BaseAd>> iterator = AdConfigManager.adCache.entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry<String, BaseAd> entry = iterator.next();
                BaseAd ad = entry.getValue();
                releaseAd(ad);
            }

            // Entries are removed only after the loop has destroyed every ad.
            AdConfigManager.adCache.clear();
        }

        if (adGroups != null && !adGroups.isEmpty()) {
            adGroups.clear();
        }
    }

    public static synchronized void init(Context context, String key) {
        initAds(context, key, false);
    }

    /**
     * A null context returns silently. The context must be an Activity because it is later passed
     * on as the activity and used for runOnUiThread. With updateAd set, a config whose remote JSON
     * text equals lastConfig is not reloaded.
     */
    public static synchronized void initAds(Context context, String key, boolean updateAd) {
        if (context == null) return;

        if (!(context instanceof Activity)) {
            throw new IllegalStateException("context must be an instance of Activity");
        }

        Context appContext = context.getApplicationContext();

        // Key order: the explicit key, else the manifest meta-data "key_ad_config", else the empty
        // string.
        String configName = "";
        if (!TextUtils.isEmpty(key)) {
            configName = key;
        } else {
            String value = AdUtils.getMetaData(context, "key_ad_config");
            if (!TextUtils.isEmpty(value)) {
                configName = value;
            }
        }

        // The early return needs a filled table and a stored lastConfig; otherwise the config is
        // always reloaded.
        if (updateAd && adGroups != null && !adGroups.isEmpty() && !TextUtils.isEmpty(lastConfig)) {
            JSONObject adJson = FirebaseConfigManager.getJsonObjectWithFallback("" + configName);
            if (adJson != null && TextUtils.equals(lastConfig, adJson.toString())) {
                return;
            }
        }

        adGroups = AdConfigManager.getInstance(appContext).loadConfig(appContext, configName);
        AdConfigManager.getInstance(appContext).setMoPubActivity((Activity) context);

        initializing = true;
        AdManager.configKey = key;
        final JSONObject jsonConfig = new JSONObject();
        JSONArray jsonArray = new JSONArray();

        // Tags every ad with its placement name, and collects id and fbids of the native loader
        // ads for one network init call.
        Collection<PlacementInfo> placementInfos = adGroups.values();
        for (PlacementInfo info : placementInfos) {
            List<BaseAd> ads = info.getAds();
            for (BaseAd ad : ads) {
                ad.setGroupKey(info.getPlacementName());

                if (!(ad instanceof DuNativeAdLoader)) {
                    continue;
                }

                try {
                    JSONObject jsonItem = new JSONObject();
                    jsonItem.put("pid", ad.getId());
                    jsonItem.put("fbids", ((DuNativeAdLoader) ad).getFbIds());

                    jsonArray.put(jsonItem);
                } catch (Exception e) {
                    StatAgent.logEvent(appContext, "sdk100_du_json_exception");
                }
            }
        }

        initializing = false;

        // The network is only initialized when at least one native loader ad exists. Off the main
        // thread, the init is posted to the Activity's UI thread.
        if (jsonArray.length() > 0) {
            try {
                jsonConfig.put("native", jsonArray);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    DuAdNetwork.init(appContext, jsonConfig.toString());
                } else {
                    ((Activity) context).runOnUiThread(new DuAdInitTask(appContext, jsonConfig));
                }
            } catch (JSONException e) {
                StatAgent.logEvent(appContext, "sdk100_du_json_exception");
            }
        }
    }

    /**
     * Returns the first loaded ad in list order, so earlier ads in the config win. If none is
     * loaded and report is set, each ad's state is logged, throttled like the show-expected event.
     * It does not check whether the placement is enabled.
     */
    public static BaseAd getReadyAd(Context context, String groupName, boolean recordExpected, boolean report) {
        if (adGroups == null || !adGroups.containsKey(groupName)) {
            return null;
        }
        if (recordExpected) {
            recordShowExpected(context, groupName);
        }

        PlacementInfo group = adGroups.get(groupName);
        ArrayList<BaseAd> list = group.getAds();
        // The group key is reset on each ad visited, so a shared ad reports under the placement
        // asked for.
        for (BaseAd ad : list) {
            ad.setGroupKey(groupName);
            if (ad.isLoaded()) {
                return ad;
            }
        }

        if (report) {
            logNoAdShow(context, groupName, list);
        }

        return null;
    }

    private static void logNoAdShow(Context context, String groupName, ArrayList<BaseAd> list) {
        synchronized (lastShowTimes) {
            Long lastShow = lastShowTimes.get(groupName + "_no_ad_show");
            if (lastShow == null || System.currentTimeMillis() - lastShow > 20000L) {
                // Each ad is logged with one reason: loading takes precedence over cache_expired,
                // and anything else counts as error.
                for (BaseAd ad : list) {
                    ad.setGroupKey(groupName);

                    if (ad.isLoading()) {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", groupName, ad.getAdType(), "loading");
                    } else if (ad.isExpired()) {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", groupName, ad.getAdType(), "cache_expired");
                    } else {
                        AdUtils.logNoAdEvent(context, "sdk100_no_ad_show_", groupName, ad.getAdType(), "error");
                    }
                }

                lastShowTimes.put(groupName + "_no_ad_show", System.currentTimeMillis());
            }
        }
    }

    /**
     * Like getReadyAd, but only ads whose type equals adType are considered, and nothing is
     * logged.
     */
    public static BaseAd findReadyAd(String groupName, String adType) {
        if (adGroups == null || !adGroups.containsKey(groupName)) {
            return null;
        }

        PlacementInfo group = adGroups.get(groupName);
        ArrayList<BaseAd> list = group.getAds();
        for (BaseAd ad : list) {
            ad.setGroupKey(groupName);
            if (TextUtils.equals(adType, ad.getAdType())
                    && ad.isLoaded()) {
                return ad;
            }
        }

        return null;
    }

    /**
     * Returns null for an unknown placement but an empty list for a disabled one, so callers can
     * tell the two cases apart.
     */
    public static List<BaseAd> getAds(String groupName) {
        if (adGroups == null || !adGroups.containsKey(groupName)) {
            return null;
        }
        PlacementInfo group = adGroups.get(groupName);
        if (!group.isEnabled()) {
            return new ArrayList<>();
        }
        ArrayList<BaseAd> list = group.getAds();

        for (BaseAd ad : list) {
            ad.setGroupKey(groupName);
        }

        return list;
    }

    /**
     * Picks the destroy call by concrete ad class; any other ad type is left as it is.
     */
    static void releaseAd(BaseAd ad) {
        if (ad instanceof AdmobNativeAd) {
            ((AdmobNativeAd) ad).destroyAd(true);
        } else if (ad instanceof FacebookInterstitialAd) {
            ((FacebookInterstitialAd) ad).destroy();
        } else if (ad instanceof DuNativeAdLoader) {
            ((DuNativeAdLoader) ad).destroyAd();
        } else if (ad instanceof MoPubNativeAd) {
            ((MoPubNativeAd) ad).destroyAd();
        } else if (ad instanceof MoPubInterstitialAd) {
            ((MoPubInterstitialAd) ad).destroy();
        }
    }

    /**
     * Uses only the state copied from the builder. If the table is empty it first initializes with
     * the stored key, and this only happens when the context is an Activity.
     */
    public void loadAds() {
        if (adGroups == null) {
            if (!(context instanceof Activity)) return;
            init(context, configKey);
        }

        PlacementInfo placementInfo = adGroups.get(placement);
        if (placementInfo == null) return;
        if (!placementInfo.isEnabled()) return;
        List<BaseAd> ads = placementInfo.getAds();

        for (BaseAd ad : ads) {
            ad.setGroupKey(placement);
            boolean skip = false;
            // A non-empty include list wins, and the exclude list is then ignored. For example,
            // with include {"x"} only ads whose type is "x" are handled.
            if (includeNetworks != null && !includeNetworks.isEmpty()) {
                skip = true;
                for (String networkName : includeNetworks) {
                    if (TextUtils.equals(ad.getAdType(), networkName)) {
                        skip = false;
                        break;
                    }
                }
            } else if (excludeNetworks != null && !excludeNetworks.isEmpty()) {
                for (String networkName : excludeNetworks) {
                    if (TextUtils.equals(ad.getAdType(), networkName)) {
                        skip = true;
                        break;
                    }
                }
            }

            if (skip) {
                continue;
            }

            // Reload and parallel together pick one of four load modes, PARALLEL_RELOAD,
            // SERIAL_RELOAD, PARALLEL_LOAD or SERIAL_LOAD.
            if (reload) {
                if (parallel) {
                    ad.setLoadMode(BaseAd.LoadMode.PARALLEL_RELOAD);
                } else {
                    ad.setLoadMode(BaseAd.LoadMode.SERIAL_RELOAD);
                }
            } else if (parallel) {
                ad.setLoadMode(BaseAd.LoadMode.PARALLEL_LOAD);
            } else {
                ad.setLoadMode(BaseAd.LoadMode.SERIAL_LOAD);
            }

            // In serial mode the loop stops after the first ad it reloads, loads or finds already
            // loaded or loading. In parallel mode it goes on to every ad.
            if (reload) {
                // A locked ad is skipped without ending the loop, so in serial mode the next ad in
                // line gets the request.
                if (ad.isLoadLocked()) continue;
                ad.setScene(scene);
                ad.setForceLoad(forceLoad);
                ad.reload();
                if (parallel) continue;
                break;
            } else {
                if (ad.isLoadLocked()) continue;
                if (ad.isLoaded() || ad.isLoading()) {
                    // A loaded or loading ad is requested again only when fallbackShow and
                    // forceLoad are both set, the ad was not already force-loaded and it allows
                    // reloading.
                    if (fallbackShow && forceLoad && !ad.isForceLoad() && ad.isReloadable()) {
                        ad.setScene(scene);
                        ad.setForceLoad(forceLoad);
                        ad.reload();
                    }
                    if (parallel) continue;
                    break;
                }
                ad.setScene(scene);
                ad.setForceLoad(forceLoad);
                ad.load();
                if (parallel) continue;
                break;
            }
        }

        // Removing both stamps lets the next show-expected and no-ad events for this placement log
        // at once.
        synchronized (lastShowTimes) {
            lastShowTimes.remove(placement + "_no_ad_show");
            lastShowTimes.remove(placement + "_ad_show");
        }
    }

    /**
     * Defaults: parallel loading, no reload, no force load, no fallback show and no network
     * filters.
     */
    public static class AdManagerBuilder {
        private Context context;
        private String placement;
        private boolean reload = false;
        private List<String> includeNetworks;
        private List<String> excludeNetworks;
        private boolean parallel = true;
        private boolean forceLoad = false;
        private boolean fallbackShow = false;

        private String scene;

        public AdManagerBuilder(Context context) {
            this.context = context;
        }

        public AdManagerBuilder setPlacement(String placement) {
            this.placement = placement;
            return this;
        }

        public AdManagerBuilder setReload(boolean reload) {
            this.reload = reload;
            return this;
        }

        /**
         * An empty argument list leaves the current filters as they are. A non-empty one replaces
         * the include list and clears the exclude list, so the two filters are never both set
         * through this method.
         */
        public AdManagerBuilder setIncludeNetworks(String... networkNames) {
            if (networkNames.length <= 0) {
                return this;
            }

            excludeNetworks = null;
            includeNetworks = new ArrayList<>();
            Collections.addAll(includeNetworks, networkNames);

            return this;
        }

        public AdManager build() {
            return new AdManager(this);
        }
    }
}
