/*
 * Stand-in for the MoPub interstitial (not served here). No network: a load answers on the main thread, loaded for
 * any ad unit id, no-fill when it is empty. show() shows it (the ad on screen is `shown`); close() and click() are
 * what the user does on it. A shown ad is no longer ready.
 */
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

public class MoPubInterstitial {
    public static MoPubInterstitial shown;
    private final String adUnitId;
    private InterstitialAdListener listener;
    private boolean ready;
    public int clicks;

    public MoPubInterstitial(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setInterstitialAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void load() {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onInterstitialFailed(this, MoPubErrorCode.NO_FILL);
            } else {
                ready = true;
                listener.onInterstitialLoaded(this);
            }
        });
    }

    public boolean isReady() {
        return ready;
    }

    public boolean show() {
        if (!ready) {
            return false;
        }
        ready = false;
        shown = this;
        listener.onInterstitialShown(this);
        return true;
    }

    public void click() {
        clicks++;
        listener.onInterstitialClicked(this);
    }

    public void close() {
        shown = null;
        listener.onInterstitialDismissed(this);
    }

    public void destroy() {
        listener = null;
        ready = false;
    }

    public interface InterstitialAdListener {
        void onInterstitialLoaded(MoPubInterstitial interstitial);

        void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode);

        void onInterstitialShown(MoPubInterstitial interstitial);

        void onInterstitialClicked(MoPubInterstitial interstitial);

        void onInterstitialDismissed(MoPubInterstitial interstitial);
    }
}
