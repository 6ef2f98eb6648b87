/*
 * Caches Facebook native ads loaded through a NativeAdsManager for one sid, wrapping each in
 * FacebookNativeAd and keeping at most maxCacheSize of them. refresh builds the manager lazily,
 * then starts a load only when the network is up, no load is running and no valid ad is cached.
 * adsListener receives the result, drops duplicates, fills free slots and reports timing. getAds
 * drains the cache and returns only ads that are still valid. cachedAds is a synchronized list
 * that the code also locks explicitly around iteration, and the inherited loading and failed flags
 * track the request.
 */
package com.calvanor.nill;

import android.content.Context;
import android.os.SystemClock;

import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdsManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Facebook平台原生广告缓存。
 */

public class FacebookNativeAdCache extends AdLoaderBase {
    private static final String TAG = "bu";
    /* 数据缓存广告数据 */
    private List<com.calvanor.nill.entity.strategy.NativeAd> cachedAds = Collections.synchronizedList(new ArrayList<com.calvanor.nill.entity.strategy.NativeAd>());
    private int maxCacheSize;
    /* Facebook平台广告管理对象 */
    NativeAdsManager adsManager;
    /* 与sid对应的facebook placementId */
    private String placementId;
    /**
     * elapsedRealtime when the last load started, used to report the load duration on success or
     * error.
     */
    private long requestTime;
    /**
     * Counts loads started; it is read only in debug logs.
     */
    private int refreshCount;
    /** Shared by all caches, so only one at a time checks and pushes the placement report time. */
    private static final Lock placementLock = new ReentrantLock();

    private FacebookNativeAdCache(Context context, int sid, long timeout, int maxCacheSize) {
        super(context, sid, timeout);
        listener = null;
        // Out-of-range sizes fall back to 10: 0 or 11 becomes 10, while 4 is kept.
        if (maxCacheSize > 10 || maxCacheSize <= 0) {
            this.maxCacheSize = 10;
        } else {
            this.maxCacheSize = maxCacheSize;
        }
        // Looked up once per instance; a null id skips the placement report in onAdsLoaded.
        placementId = AppInfoUtil.getInstance(this.context).getPlacementId(sid);
        type = 1;
    }

    // 最后一个参数不使用
    public FacebookNativeAdCache(Context context, int sid, long timeout, int maxCacheSize, byte flag) {
        this(context, sid, timeout, maxCacheSize);
    }

    private NativeAdsManager.Listener adsListener = new NativeAdsManager.Listener() {
        // Holds the last wrapper built in onAdsLoaded.
        FacebookNativeAd currentAd = null;

        @Override
        public void onAdsLoaded() {
            final Context context = FacebookNativeAdCache.this.context;
            final Lock lock = placementLock;
            try {
                lock.lock();
                // int: sec.
                int placementUpdateTime = NetworkUtil.getAdExpireTime(context);
                int now = (int) (System.currentTimeMillis() / 1000);
                // Once the stored time has passed, the placement is reported and the next report
                // is pushed a day ahead: stored 1000 and now 1500 give a report and a new time of
                // 87900.
                if (placementId != null &&
                        now > placementUpdateTime) {
                    StatsReporter.reportPlacementEvent(context, sid, placementId, position);
                    NetworkUtil.setAdExpireTime(context,
                            now + 86400);
                }
            } finally {
                lock.unlock();
            }

            final long timestamp = System.currentTimeMillis();
            int total = adsManager.getUniqueNativeAdCount();
            // Free slots are measured before wrapping, and getCachedCount counts only valid ads,
            // so expired ones still in the list take up no slots.
            int emptyPlace = maxCacheSize - getCachedCount();
            // The HashSet drops wrappers that are equal, which FacebookNativeAd decides by title,
            // so two ads with the same title keep only one.
            Set<FacebookNativeAd> ads = new HashSet<>(total);
            for (int i = 0; i < total; i++) {
                final NativeAd nextNativeAd = adsManager.nextNativeAd();
                // The sid is passed as the wrapper's position, and the shared load timestamp
                // starts each ad's one-hour validity.
                currentAd = new FacebookNativeAd(nextNativeAd,
                        context, sid, timestamp);
                ads.add(currentAd);
            }
            synchronized (cachedAds) {
                int addedCount = 0;
                Iterator<FacebookNativeAd> iterator = ads.iterator();
                // Stops after emptyPlace additions: with 10 slots, 4 valid cached ads and 8 unique
                // ads, 6 are added and the rest are dropped.
                while (iterator.hasNext() && addedCount < emptyPlace) {
                    FacebookNativeAd fbAd = iterator.next();
                    if (fbAd != null) {
                        cachedAds.add(fbAd);
                        if (BuildConfig.DEBUG) {
                            L.d(TAG, fbAd.getAdTitle() + "  has arrival.");
                        }
                        addedCount++;
                    } else {
                        iterator.remove();
                    }
                }
            }

            // Reports status 200 and the milliseconds since refresh set requestTime.
            BehaviorReporter.reportFbeEvent(context, sid, 200,
                    SystemClock.elapsedRealtime() - requestTime);
            if (BuildConfig.DEBUG) {
                L.d(TAG, "FB on ads loaded:" + refreshCount);
            }
            loading = false;
        }

        @Override
        public void onAdError(com.facebook.ads.AdError adError) {
            failed = true;
            loading = false;
            BehaviorReporter.reportFbeEvent(context, sid, adError.getErrorCode(),
                    SystemClock.elapsedRealtime() - requestTime);
        }
    };

    @Override
    public Object getAds() {
        return collectAds();
    }

    @Override
    public void refresh(boolean force) {
        super.refresh(force);
        if (!UrlUtil.isNetworkAvailable(context)) {
            if (BuildConfig.DEBUG) {
                L.d(TAG, "network error && sid = " + sid);
            }
            return;
        }
        // The manager is created once, asking for maxCacheSize ads per load, and is reused by
        // later refreshes.
        if (adsManager == null) {
            adsManager = new NativeAdsManager(context, placementId, maxCacheSize);
            adsManager.setListener(adsListener);
        }
        if (loading) {
            return;
        }
        // Only valid ads count, so a cache holding only expired ads allows a new load.
        int validCount = getCachedCount();
        if (validCount > 0) {
            return;
        }
        refreshCount++;
        if (BuildConfig.DEBUG) {
            L.d(TAG, "refresh in FB :" + refreshCount);
        }
        failed = false;
        // requestTime is set before loadAds so the reported duration covers the whole request.
        requestTime = SystemClock.elapsedRealtime();
        adsManager.loadAds();
        loading = true;
        requested = true;
    }

    @Override
    public int getCachedCount() {
        int count = 0;
        synchronized (cachedAds) {
            // Null entries are pruned while counting, while invalid ones are kept until
            // collectAds.
            if (cachedAds != null && cachedAds.size() > 0) {
                Iterator<com.calvanor.nill.entity.strategy.NativeAd> iterator = cachedAds.iterator();
                while (iterator.hasNext()) {
                    com.calvanor.nill.entity.strategy.NativeAd ad = iterator.next();
                    if (ad != null) {
                        if (ad.isValid()) {
                            count ++;
                        }
                    } else {
                        iterator.remove();
                    }
                }
            }
        }
        return count;
    }

    private List<com.calvanor.nill.entity.strategy.NativeAd> collectAds() {
        List<com.calvanor.nill.entity.strategy.NativeAd> nativeAdList = new ArrayList<>();
        synchronized (cachedAds) {
            Iterator<com.calvanor.nill.entity.strategy.NativeAd> iterator = cachedAds.iterator();
            while (iterator.hasNext()) {
                com.calvanor.nill.entity.strategy.NativeAd ad = iterator.next();
                if (ad != null) {
                    if (ad.isValid()) {
                        nativeAdList.add(ad);
                    } else {
                        iterator.remove();
                    }
                } else {
                    iterator.remove();
                }
            }
            // The cache is emptied after copying, so each ad is handed out once and expired ones
            // are discarded.
            cachedAds.clear();
        }
        // An empty result is reported as FAIL, otherwise OK.
        BehaviorReporter.reportFbgrEvent(context, nativeAdList.size() == 0 ? "FAIL" : "OK", sid);
        return nativeAdList;
    }

    @Override
    public void clearAds() {
        synchronized (cachedAds) {
            cachedAds.clear();
        }
    }
}
