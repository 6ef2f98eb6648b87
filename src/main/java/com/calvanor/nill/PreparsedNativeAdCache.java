/*
 * Caches online native ads fetched through OnlineAdManager, keyed by their Request, and drops
 * entries when a local broadcast reports that preparsing an ad did not succeed. refresh starts a
 * load only when the network is up, no load is running and the cache is empty. loadCallback then
 * filters the response, stores it and fills the cache up to maxCacheSize. getAds hands every
 * cached ad out once and empties the cache, so the next refresh can load again. cachedAds is the
 * lock shared by the callback, the receiver and the readers, and the inherited loading and failed
 * flags track the request.
 */
package com.calvanor.nill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.calvanor.nill.entity.strategy.NativeAd;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Set;

/**
 * 缓存在线原生广告，并根据预解析结果移除失效的广告。
 */

public class PreparsedNativeAdCache extends AdLoaderBase {
	private static final String TAG = "bt";
    /* 配置的缓存队列大小 */
    private int maxCacheSize;
    /**
     * Insertion-ordered map from request to its ad, and also the monitor that every reader and
     * writer synchronizes on, since LinkedHashMap itself is not thread-safe.
     */
    private LinkedHashMap<Request, NativeAd> cachedAds = new LinkedHashMap<>();

    private PreparsedNativeAdCache(Context context, int sid, long timeout,
                                   int maxCacheSize) {
        super(context, sid, timeout);
        // Out-of-range sizes fall back to 10: 0 or 15 becomes 10, while 5 is kept.
        if (maxCacheSize > 10 || maxCacheSize <= 0) {
            this.maxCacheSize = 10;
        } else {
            this.maxCacheSize = maxCacheSize;
        }
        listener = null;
        type = 2;
        try {
            // The receiver stays registered so preparse results can evict cached entries; a
            // registration failure is ignored and leaves the cache without eviction.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(preparseReceiver, new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    // 最后一个参数不使用
    public PreparsedNativeAdCache(Context context, int sid, long timeout,
                                  int maxCacheSize, byte flag) {
        this(context, sid, timeout, maxCacheSize);
    }

    AdLoadCallback<AdResponse> loadCallback = new AdLoadCallback<AdResponse>() {

        @Override
        public void onSuccess(int code, AdResponse response) {
            // A non-200 code ends the load without setting failed, unlike the empty and failure
            // paths.
            if (code != 200) {
                loading = false;
                return;
            }
            Context context = PreparsedNativeAdCache.this.context;
            List<Request> requests = new ArrayList<>();
            // 过滤掉包名已安装或无效的item
            for (Request request : response.ads) {
                if (!UrlUtil.isPackageInstalled(context, request.packageName)) {
                    if (request.isValid()) {
                        requests.add(request);
                    }
                }
            }

            // All surviving requests are saved here, including those that will not fit into the
            // cache below.
            AdCacheStore.saveAds(context, requests);
            synchronized (cachedAds) {
                int count = requests.size();
                // An empty filtered list counts as a failed load and is reported.
                if (count <= 0) {
                    BehaviorReporter.reportDlnCount(context, sid);
                    failed = true;
                    loading = false;
                    return;
                }
                // Only free slots are filled: with maxCacheSize 10, 3 cached and 12 requests, size
                // is 7, offsets 0 to 6 are used and the rest are dropped.
                int emptyPlace = maxCacheSize - getCachedCount();
                int size = count > emptyPlace ? emptyPlace : count;
                for (int offset = 0; offset < size; offset++) {
                    Request request = requests.get(offset);
                    if (request != null) {
                        // 当item valid的时候加入缓存
                        if (request.isValid()) {
                            OnlineAd ad = new OnlineAd(context, request,
                                    null, position);
                            // A request equal to one already cached replaces its ad without
                            // growing the map.
                            cachedAds.put(request, ad);
                        }
                    }
                }
                if (BuildConfig.DEBUG) {
                    L.d(TAG, "store data into cache list -- list.size = " + cachedAds.size());
                }
            }
            loading = false;
        }

        @Override
        public void onFailure(int code, String message) {
            failed = true;
            loading = false;
        }

        @Override
        public void onStart() {
            loading = true;
        }
    };

    private BroadcastReceiver preparseReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_notify_preparse_cache_result"
                    .equals(action)) {
                // A missing extra gives adId -1 and resultType 0; any result type other than 1
                // counts as failure and evicts a matching request.
                long adId = intent.getLongExtra("ad_id", -1);
                int resultType = intent.getIntExtra("parse_result_type", 0);
                synchronized (cachedAds) {
                    if (cachedAds.size() > 0) {
                        Set<Request> keySet = cachedAds.keySet();
                        Iterator<Request> iterator = keySet.iterator();
                        while (iterator.hasNext()) {
                            Request request = iterator.next();
                            if (request.id == adId) {
                                // 预解析未成功的不缓存
                                if (resultType != 1) {
                                    // Removing through the key-set iterator also removes the map
                                    // entry and avoids a ConcurrentModificationException during
                                    // the loop.
                                    iterator.remove();
                                }
                            }
                        }
                    }
                }
            }
        }
    };
    
    @Override
    public void refresh(boolean force) {
    	super.refresh(force);
        if (!UrlUtil.isNetworkAvailable(context)) {
            if (BuildConfig.DEBUG) {
                L.d(TAG, "network error && sid = " + sid);
            }
            return;
        }
        // The guards run in order: no network, a load in flight, or any cached ad each skip the
        // request.
        if (loading) {
            return;
        }
        int cachedCount = getCachedCount();
        if (cachedCount > 0) {
            return;
        }
        // make failed flag false.
        failed = false;
        // Asks for up to 10 native ads; the results arrive in loadCallback.
        OnlineAdManager.getInstance(context).loadAds(
                sid, "native",
                OnlineAdManager.AD_KEY, "native_",
                loadCallback, "normal", 10);
        // loading is set here as well as in onStart, so a second refresh right after this call
        // returns early.
        loading = true;
    	requested = true;
    }

    private List<NativeAd> collectAds() {
        List<NativeAd> ads = new ArrayList<>();
        synchronized (cachedAds) {
            List<Request> needBackupAdList = new ArrayList<>();
            Set<Request> keySet = cachedAds.keySet();
            Iterator<Request> iterator = keySet.iterator();
            while (iterator.hasNext()) {
                Request request = iterator.next();
                NativeAd nativeAd = cachedAds.get(request);
                if (request != null) {
                    // Requests with adType 2 are passed to AdCacheManager for removal once they
                    // are taken out of the cache.
                    if (request.adType == 2) {
                        needBackupAdList.add(request);
                    }
                }
                if (nativeAd != null) {
                    ads.add(nativeAd);
                }
            }
            if (needBackupAdList.size() > 0) {
                AdCacheManager.getInstance(context).removeAds(
                        needBackupAdList);
            }
            // Clearing hands each ad out only once and brings getCachedCount to zero, which lets
            // the next refresh load again.
            cachedAds.clear();
        }

        // Reported after the lock is released; an empty result is reported as FAIL.
        BehaviorReporter.reportDlgrEvent(context, ads.size() == 0 ? "FAIL" : "OK", sid);
        return ads;
    }
    
    @Override
    public Object getAds(){
    	return collectAds();
    }

	@Override
	public void clearAds() {
		synchronized(cachedAds){
            cachedAds.clear();
        }
	}

    @Override
    public int getCachedCount() {
        synchronized (cachedAds) {
            return cachedAds.size();
        }
    }
}
