/*
 * Stand-in for the Facebook Audience Network native ads manager (not served here). No network: loadAds answers on the
 * main thread with up to `count` blank ads, one per title in `inventory` (what the network has to serve, set by tests;
 * by default one ad titled by the placement id), or no-fill when the placement id is empty.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NativeAdsManager {
    public static List<String> inventory;
    private final Context context;
    private final String placementId;
    private final int count;
    private Listener listener;
    private final List<NativeAd> ads = new ArrayList<>();
    private int next;

    public NativeAdsManager(Context context, String placementId, int count) {
        this.context = context;
        this.placementId = placementId;
        this.count = count;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void loadAds() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(placementId)) {
                listener.onAdError(new AdError(AdError.NO_FILL_ERROR_CODE));
                return;
            }
            List<String> titles = inventory != null ? inventory : Collections.singletonList(placementId);
            ads.clear();
            next = 0;
            for (int i = 0; i < titles.size() && i < count; i++) {
                ads.add(new NativeAd(context, titles.get(i)));
            }
            listener.onAdsLoaded();
        });
    }

    public int getUniqueNativeAdCount() {
        return ads.size();
    }

    public NativeAd nextNativeAd() {
        return ads.get(next++ % ads.size());
    }

    public interface Listener {
        void onAdsLoaded();

        void onAdError(AdError error);
    }
}
