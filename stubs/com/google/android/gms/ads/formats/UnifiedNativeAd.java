/*
 * Stand-in for the AdMob SDK's unified native ad (not served here): a blank ad whose texts are the unit id, with no
 * images, icon, rating or video. A click on the view it is set on goes to the AdListener and is counted.
 */
package com.google.android.gms.ads.formats;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.VideoController;

import java.util.ArrayList;
import java.util.List;

public class UnifiedNativeAd {
    private final String adUnitId;
    final AdListener listener;
    public int clicks;

    public UnifiedNativeAd(String adUnitId, AdListener listener) {
        this.adUnitId = adUnitId;
        this.listener = listener;
    }

    public VideoController getVideoController() {
        return new VideoController();
    }

    public List<NativeAd.Image> getImages() {
        return new ArrayList<>();
    }

    public NativeAd.Image getIcon() {
        return null;
    }

    public String getHeadline() {
        return adUnitId;
    }

    public String getBody() {
        return adUnitId;
    }

    public String getCallToAction() {
        return adUnitId;
    }

    public Double getStarRating() {
        return null;
    }

    public void destroy() {
    }

    public interface OnUnifiedNativeAdLoadedListener {
        void onUnifiedNativeAdLoaded(UnifiedNativeAd ad);
    }
}
