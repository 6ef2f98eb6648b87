/*
 * Stand-in for the Facebook Audience Network interstitial (not served here). No network: a load answers on the main
 * thread, loaded for any placement id, no-fill when it is empty. show() displays it and logs the impression (the ad
 * on screen is `shown`); close() and click() are what the user does on it. A shown ad is no longer loaded.
 */
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class InterstitialAd implements Ad {
    public static InterstitialAd shown;
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;
    public int clicks;

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(placementId)) {
                listener.onError(this, new AdError(AdError.NO_FILL_ERROR_CODE));
            } else {
                loaded = true;
                listener.onAdLoaded(this);
            }
        });
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public boolean show() {
        if (!loaded) {
            return false;
        }
        loaded = false;
        shown = this;
        listener.onInterstitialDisplayed(this);
        listener.onLoggingImpression(this);
        return true;
    }

    public void click() {
        clicks++;
        listener.onAdClicked(this);
    }

    public void close() {
        shown = null;
        listener.onInterstitialDismissed(this);
    }

    public void destroy() {
        listener = null;
        loaded = false;
    }
}
