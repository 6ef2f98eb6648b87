/*
 * Stand-in for the DU SDK's holder of one AdMob native ad (not in the tree). It is the load's AdListener: the load's
 * end, failure and a click go to clickListener. It is valid for an hour once it holds an ad.
 */
package com.calvanor.nill;

import android.content.Context;

import com.calvanor.nill.entity.strategy.NativeAd;
import com.google.android.gms.ads.AdListener;

public class CachedNativeAd extends AdListener implements NativeAd {
    ClickEventListener clickListener;
    private NativeAdWrapper ad;
    private long loadTime;

    public CachedNativeAd(Context context, int sid, String itemType) {
    }

    void setAd(NativeAdWrapper ad) {
        this.ad = ad;
        loadTime = System.currentTimeMillis();
    }

    @Override
    public boolean isValid() {
        return ad != null && System.currentTimeMillis() - loadTime < 3600000L;
    }

    @Override
    public void onAdLoaded() {
        clickListener.onFinish();
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        clickListener.onError(errorCode);
    }

    @Override
    public void onAdClicked() {
        clickListener.onPreClick();
    }
}
