/*
 * Stand-in for the AdMob SDK's rewarded video (not served here). No network: a load answers on the main thread,
 * loaded for any unit id, no-fill when it is empty. show() opens and starts the video (the ad on screen is `shown`);
 * close() is the user closing it after watching to the end: completed, rewarded (one of the unit id), closed.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.google.android.gms.ads.AdRequest;

public class RewardedVideoAd {
    public static RewardedVideoAd shown;
    private RewardedVideoAdListener listener;
    private String adUnitId;
    private boolean loaded;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        this.adUnitId = adUnitId;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (listener == null) {
                return;
            }
            if (TextUtils.isEmpty(adUnitId)) {
                listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_NO_FILL);
            } else {
                loaded = true;
                listener.onRewardedVideoAdLoaded();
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
        listener.onRewardedVideoAdOpened();
        listener.onRewardedVideoStarted();
    }

    public void close() {
        shown = null;
        RewardedVideoAdListener l = listener;
        l.onRewardedVideoCompleted();
        l.onRewarded(new RewardItem(adUnitId, 1));
        l.onRewardedVideoAdClosed();
    }

    public void destroy(Context context) {
        listener = null;
        loaded = false;
    }
}
