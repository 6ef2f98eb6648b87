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

    private final List<Request> pendingAds = Collections.synchronizedList(new ArrayList<Request>());
    private int capacity;
    AdLoadCallback<AdResponse> loadCallback = new AdLoadCallback() {
        @Override
        public final void onStart() {
            PreparseCacheAd.this.loading = true;
            PreparseCacheAd.this.started = true;
        }

        @Override
        public final void onFailure(int i, String str) {
            PreparseCacheAd.this.done = true;
            PreparseCacheAd.this.loading = false;
            if (!PreparseCacheAd.this.cancelled && PreparseCacheAd.this.listener != null) {
                PreparseCacheAd.this.listener.onAdError(new AdError(i, str));
            }
        }

        @Override
        public final void onSuccess(int i, Object obj) {
            List<Request> list;
            AdResponse adResponse = (AdResponse) obj;
            PreparseCacheAd.this.loading = false;
            switch (i) {
                case 200:
                    Context context = PreparseCacheAd.this.context;
                    List<Request> list2 = adResponse.ads;
                    // Keep ads whose package is not installed yet, or whose state is 2
                    list = new ArrayList<Request>();
                    for (Request request : list2) {
                        if (!UrlUtil.isPackageInstalled(context, request.packageName) || request.state == 2) {
                            list.add(request);
                        }
                    }
                    AdCacheStore.saveAds(PreparseCacheAd.this.context, list);
                    int size = list.size();
                    if (size > 0) {
                        synchronized (PreparseCacheAd.this.pendingAds) {
                            PreparseCacheAd.this.pendingAds.addAll(list);
                            new StringBuilder("store data into cache list -- list.size = ").append(PreparseCacheAd.this.pendingAds.size());
                            break;
                        }
                    }
                    StatsReporter2.reportOlnEvent(PreparseCacheAd.this.context, PreparseCacheAd.this.sid);
                    return;
            }
        }
    };
    BroadcastReceiver preparseReceiver = new BroadcastReceiver() {
        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("action_notify_preparse_cache_result".equals(action)) {
                long longExtra = intent.getLongExtra("ad_id", -1);
                int intExtra = intent.getIntExtra("parse_result_type", 0);
                synchronized (PreparseCacheAd.this.pendingAds) {
                    if (PreparseCacheAd.this.pendingAds != null) {
                        if (PreparseCacheAd.this.pendingAds.size() > 0) {
                            Iterator it = PreparseCacheAd.this.pendingAds.iterator();
                            while (it.hasNext()) {
                                Request request = (Request) it.next();
                                long j = request.id;
                                if (j == longExtra) {
                                    if (intExtra != 1) {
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

    public PreparseCacheAd(Context context, int i, long j, int i2, String str) {
        super(context, i, j, str);
        this.capacity = i2;
        try {
            LocalBroadcastManager.getInstance(this.context).registerReceiver(this.preparseReceiver, new IntentFilter("action_notify_preparse_cache_result"));
        } catch (Exception e) {
        }
    }

    @Override
    public final int countValidAds() {
        int i = 0;
        if (NetworkUtil.isConnected(this.context.getApplicationContext())) {
            synchronized (this.pendingAds) {
                Iterator it = this.pendingAds.iterator();
                while (it.hasNext()) {
                    Request request = (Request) it.next();
                    if (request == null) {
                        it.remove();
                    } else {
                        String str = request.packageName;
                        if ((!UrlUtil.isPackageInstalled(this.context, str) || request.state == 2) && request.isValid()) {
                            i++;
                        } else {
                            it.remove();
                        }
                    }
                }
            }
        }
        return i;
    }

    @Override
    public final Object nextAd() {
        return pollAd();
    }

    @Override
    public final void refresh(boolean z) {
        super.refresh(z);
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
                if (this.capacity - countAvailable <= 0) {
                    return;
                }
                OnlineAdManager.getInstance(this.context).load(Integer.valueOf(this.sid), this.loadCallback, this.capacity - countAvailable);
                return;
            }
        }
    }

    @Override
    public final int getCapacity() {
        return this.capacity;
    }

    private OnlineAd pollAd() {
        Request request = null;
        if (NetworkUtil.isConnected(this.context.getApplicationContext())) {
            synchronized (this.pendingAds) {
                while (this.pendingAds.size() > 0) {
                    request = (Request) this.pendingAds.remove(0);
                    if (request != null && request.isValid()) {
                        break;
                    }
                    request = null;
                }
                new StringBuilder("OL poll title-> ").append(request != null ? request.title : "null");
            }
            StatsReporter2.reportOlgrEvent(this.context, request == null ? "FAIL" : "OK", this.sid);
            if (request != null) {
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
        synchronized (this.pendingAds) {
            this.pendingAds.clear();
        }
    }
}
