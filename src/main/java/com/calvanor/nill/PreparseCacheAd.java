/*
 * Keeps a queue of online ad requests fetched through OnlineAdManager, tops it up to a fixed
 * capacity on refresh, and hands out one OnlineAd per nextAd call. A load callback filters the
 * fetched ads, saves them with AdCacheStore and appends them to the queue. A local broadcast
 * receiver, registered in the constructor, removes queued entries when their preparse result
 * arrives. countValidAds prunes the queue while it counts, and refresh uses that count to size the
 * next request. The load callback, the receiver and callers all share the queue, and every
 * compound operation on it locks on the list itself.
 */
package com.calvanor.nill;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class PreparseCacheAd extends AdBaseLoader {
    private static final String TAG = "q";

    /**
     * Iterating a synchronizedList is not atomic, so each loop over it below runs inside
     * synchronized on this same list.
     */
    private final List<Request> pendingAds = Collections.synchronizedList(new ArrayList<Request>());
    private int capacity;
    /**
     * Flags set here control refresh: while loading is true, refresh starts no new load.
     */
    AdLoadCallback<AdResponse> loadCallback = new AdLoadCallback<AdResponse>() {
        @Override
        public final void onStart() {
            PreparseCacheAd.this.loading = true;
            PreparseCacheAd.this.started = true;
        }

        @Override
        public final void onFailure(int code, String message) {
            // Errors go to the listener only while the loader is not cancelled; done and loading
            // are updated either way.
            PreparseCacheAd.this.done = true;
            PreparseCacheAd.this.loading = false;
            if (!PreparseCacheAd.this.cancelled && PreparseCacheAd.this.listener != null) {
                PreparseCacheAd.this.listener.onAdError(new AdError(code, message));
            }
        }

        @Override
        public final void onSuccess(int code, AdResponse adResponse) {
            List<Request> list;
            PreparseCacheAd.this.loading = false;
            // Only code 200 is handled, so any other success code just clears loading and leaves
            // the queue untouched.
            switch (code) {
                case 200:
                    // Keep ads whose package is not installed yet, or whose state is 2
                    list = new ArrayList<Request>();
                    for (Request request : adResponse.ads) {
                        if (!UrlUtil.isPackageInstalled(PreparseCacheAd.this.context, request.packageName) || request.state == 2) {
                            list.add(request);
                        }
                    }
                    // The filtered list is saved even when it is empty.
                    AdCacheStore.saveAds(PreparseCacheAd.this.context, list);
                    int size = list.size();
                    if (size > 0) {
                        synchronized (PreparseCacheAd.this.pendingAds) {
                            PreparseCacheAd.this.pendingAds.addAll(list);
                            // This break leaves the switch, so reportOlnEvent runs only when no ad
                            // survived filtering. For example, three ads whose packages are all
                            // installed and whose state is not 2 give an empty list, and that case
                            // is reported.
                            break;
                        }
                    }
                    BehaviorReporter.reportOlnEvent(PreparseCacheAd.this.context, PreparseCacheAd.this.sid);
                    return;
            }
        }
    };
    BroadcastReceiver preparseReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_notify_preparse_cache_result".equals(action)) {
                // A missing ad_id reads as -1, so it matches a request only if that request's id
                // is -1.
                long adId = intent.getLongExtra("ad_id", -1);
                int resultType = intent.getIntExtra("parse_result_type", 0);
                synchronized (PreparseCacheAd.this.pendingAds) {
                    if (PreparseCacheAd.this.pendingAds != null) {
                        if (PreparseCacheAd.this.pendingAds.size() > 0) {
                            Iterator<Request> it = PreparseCacheAd.this.pendingAds.iterator();
                            while (it.hasNext()) {
                                Request request = it.next();
                                if (request.id == adId) {
                                    // Result type 1 keeps the entry. Any other value, including
                                    // the default 0 when the extra is absent, removes every queued
                                    // entry with that id.
                                    if (resultType != 1) {
                                        it.remove();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    };

    public PreparseCacheAd(Context context, int sid, long maxWaitTime, int capacity, String itemType) {
        super(context, sid, maxWaitTime, itemType);
        this.capacity = capacity;
        try {
            // If registration throws, the failure is ignored and preparse results never prune the
            // queue.
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this.preparseReceiver, new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    @Override
    public final int countValidAds() {
        int count = 0;
        if (NetworkUtil.isConnected(this.context.getApplicationContext())) {
            synchronized (this.pendingAds) {
                Iterator<Request> it = this.pendingAds.iterator();
                while (it.hasNext()) {
                    Request request = it.next();
                    if (request == null) {
                        it.remove();
                    } else {
                        if ((!UrlUtil.isPackageInstalled(this.context, request.packageName) || request.state == 2) && request.isValid()) {
                            count++;
                        } else {
                            it.remove();
                        }
                    }
                }
            }
        }
        return count;
    }

    @Override
    public final Object nextAd() {
        return pollAd();
    }

    @Override
    public final void refresh(boolean force) {
        super.refresh(force);
        // With no network available, only super.refresh runs. With a network but no connection,
        // the loader is marked done and the listener gets IMPRESSION_LIMIT_ERROR.
        if (UrlUtil.isNetworkAvailable(this.context)) {
            if (!NetworkUtil.isConnected(this.context.getApplicationContext())) {
                this.done = true;
                this.loading = false;
                if (this.listener != null) {
                    this.listener.onAdError(AdError.IMPRESSION_LIMIT_ERROR);
                    return;
                }
                return;
            } else if (this.loading) {
                return;
            } else {
                int countAvailable = countValidAds();
                // Requests only the shortfall: with capacity 5 and 3 valid ads, it loads 2; with 5
                // or more valid ads, it loads nothing.
                if (this.capacity - countAvailable <= 0) {
                    return;
                }
                OnlineAdManager.getInstance(this.context).load(this.sid, this.loadCallback, this.capacity - countAvailable);
                return;
            }
        }
    }

    @Override
    public final int getCapacity() {
        return this.capacity;
    }

    private OnlineAd pollAd() {
        // Takes entries from the head and discards null or invalid ones until a valid one is
        // found, so discarded entries are lost for good. When offline, it returns null without
        // reporting.
        Request request = null;
        if (NetworkUtil.isConnected(this.context.getApplicationContext())) {
            synchronized (this.pendingAds) {
                while (this.pendingAds.size() > 0) {
                    request = this.pendingAds.remove(0);
                    if (request != null && request.isValid()) {
                        break;
                    }
                    request = null;
                }
            }
            BehaviorReporter.reportOlgrEvent(this.context, request == null ? "FAIL" : "OK", this.sid);
            if (request != null) {
                // Type 2 requests are also registered with AdCacheManager before they are wrapped.
                if (request.type == 2) {
                    AdCacheManager.getInstance(this.context).add(request);
                }
                return new OnlineAd(this.context, request, this.listener, this.itemType);
            }
        }
        return null;
    }

    @Override
    public final void clearCache() {
        // Empties only the in-memory queue; the list saved through AdCacheStore is not touched
        // here.
        synchronized (this.pendingAds) {
            this.pendingAds.clear();
        }
    }
}
