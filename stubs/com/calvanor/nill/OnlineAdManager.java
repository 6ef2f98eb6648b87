/*
 * Stand-in for the DU SDK's online ad loader (not in the tree). No network: a load calls onStart, then answers on the
 * main thread with `count` blank ads of the sid (ids 1..count, packages "ad.<sid>.<id>") through onSuccess(200, ..).
 */
package com.calvanor.nill;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class OnlineAdManager {
    public static final String AD_KEY = "ad";
    private static OnlineAdManager instance;

    public static synchronized OnlineAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new OnlineAdManager();
        }
        return instance;
    }

    public void load(int sid, AdLoadCallback<AdResponse> callback, int count) {
        loadAds(sid, "native", AD_KEY, "native_", callback, "normal", count);
    }

    public void loadAds(int sid, String adType, String key, String prefix, AdLoadCallback<AdResponse> callback,
                        String priority, int count) {
        callback.onStart();
        AdResponse response = new AdResponse();
        for (int i = 1; i <= count; i++) {
            Request ad = new Request();
            ad.id = i;
            ad.sid = sid;
            ad.packageName = "ad." + sid + "." + i;
            ad.title = ad.packageName;
            response.ads.add(ad);
        }
        new Handler(Looper.getMainLooper()).post(() -> callback.onSuccess(200, response));
    }
}
