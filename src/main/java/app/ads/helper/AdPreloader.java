/*
 * Gates ad loading on VIP status. init sets up ad preferences and analytics and marks the class
 * ready, but only for non-VIP users. Each preload call builds an AdManager for the placement and
 * loads ads only while ready, so preload calls made before init do nothing.
 */
package app.ads.helper;

import android.content.Context;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.server.ServerCache;

public class AdPreloader {

    private static boolean initialized = false;

    /**
     * VIP status is checked again on every call, so a user who becomes VIP after init gets no
     * further loads.
     */
    private static boolean isReady() {
        return initialized && !ServerCache.isVip();
    }

    public static void init(Context context) {
        if (!ServerCache.isVip()) {
            AdConfigManager.setupPrefsAndAnalytics(context, "master_sharepreference", "key_first_launch_time");
            initialized = true;
        }
    }

    public static void preload(Context context, String placement) {
        load(context, false, placement);
    }

    /**
     * include names the networks to use, and preload passes an empty array; both public entries
     * pass reload as false.
     */
    public static void preloadWithNetworks(Context context, String placement, String... include) {
        load(context, false, placement, include);
    }

    private static void load(Context context, boolean reload, String placement, String... include) {
        if (isReady()) {
            AdManager.AdManagerBuilder adManagerBuilder = new AdManager.AdManagerBuilder(context);
            adManagerBuilder.setPlacement(placement);
            adManagerBuilder.setIncludeNetworks(include);
            adManagerBuilder.setReload(reload);
            AdManager adManager = adManagerBuilder.build();
            adManager.loadAds();
        }
    }

}
