/*
 * Stand-in for the AdMob SDK's interstitial (not served here). No network: a load answers on the main thread, loaded
 * for any unit id, no-fill when the id is empty. show() opens it (the ad on screen is `shown`); close() and click()
 * are what the user does on it. A shown ad is no longer loaded.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd {
    public static InterstitialAd shown;
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;
    public int clicks;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                loaded = true;
                listener.onAdLoaded();
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        if (!loaded) {
            return;
        }
        loaded = false;
        shown = this;
        listener.onAdOpened();
    }

    public void click() {
        clicks++;
        listener.onAdClicked();
        listener.onAdLeftApplication();
    }

    public void close() {
        shown = null;
        listener.onAdClosed();
    }
}
