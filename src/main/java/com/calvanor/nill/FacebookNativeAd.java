/*
 * Wraps one Facebook SDK native ad behind the app's NativeAd interface. Content getters are
 * forwarded to the SDK object, and the wrapper adds fixed source values, a one-hour validity
 * window and click, impression and error reporting. The constructor installs adListener on the SDK
 * ad, so clicks and errors flow to the optional DuAdDataCallBack and to StatsReporter with
 * position and impressionType. Equality and hashing use only the ad title, which the Facebook
 * cache relies on to drop duplicates.
 */
package com.calvanor.nill;

import android.content.Context;
import android.view.View;

import com.calvanor.nill.entity.strategy.NativeAd;
import com.calvanor.nill.entity.video.DuVideoController;
import com.facebook.ads.Ad;
import com.facebook.ads.AdListener;

import java.util.List;

public final class FacebookNativeAd implements NativeAd {
    private Context context;
    private com.facebook.ads.NativeAd fbAd;
    private long loadTime;
    private int position;
    private String impressionType;
    private DuAdDataCallBack callBack;

    public FacebookNativeAd(com.facebook.ads.NativeAd fbAd, Context context,
                            int position, long loadTime) {
        this.loadTime = loadTime;
        this.fbAd = fbAd;
        this.context = context;
        this.position = position;
        // Installing the listener here delivers click and error events from construction on, even
        // before a callback is set; callBack is checked for null at each use.
        fbAd.setAdListener(adListener);
    }

    @Override
    public void destroy() {
        fbAd.destroy();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (this.getClass() != obj.getClass()) {
            return false;
        }
        FacebookNativeAd other = (FacebookNativeAd) obj;
        // An ad with a null title is equal only to itself, because both titles must be non-null.
        return other.getAdTitle() != null && fbAd.getAdTitle() != null && fbAd.getAdTitle()
                .equals(other.getAdTitle());
    }

    @Override
    public String getAdBody() {
        return fbAd.getAdBody();
    }

    @Override
    public String getAdCallToAction() {
        return fbAd.getAdCallToAction();
    }

    @Override
    public String getAdCoverImageUrl() {
        return fbAd != null && fbAd.getAdCoverImage() != null ?
                fbAd.getAdCoverImage().getUrl() : null;
    }

    @Override
    public String getAdIconUrl() {
        return fbAd != null && fbAd.getAdIcon() != null ? fbAd.getAdIcon().getUrl() : null;
    }

    @Override
    public int getAdChannelType() {
        return 2;
    }

    @Override
    public String getAdSocialContext() {
        return fbAd.getAdSocialContext();
    }

    @Override
    public float getAdStarRating() {
        com.facebook.ads.NativeAd.Rating starRating = fbAd.getAdStarRating();
        // Ads without a rating report 4.5.
        return starRating != null ? (float) starRating.getValue() : 4.5f;
    }

    @Override
    public int getInctRank() {
        return -1;
    }

    @Override
    public String getAdSource() {
        return "fb";
    }

    @Override
    public String getAdTitle() {
        return fbAd.getAdTitle();
    }

    @Override
    public String getId() {
        return fbAd.getId();
    }

    @Override
    public String getImpressionType() {
        return impressionType;
    }

    @Override
    public Object getOrgAdData() {
        return fbAd;
    }

    @Override
    public String getPkgName() {
        return null;
    }

    @Override
    public Object getRealData() {
        return fbAd;
    }

    @Override
    public String getSourceType() {
        return "facebook";
    }

    @Override
    public DuVideoController getVideoController() {
        return null;
    }

    @Override
    public int hashCode() {
        // The hash depends only on the title, matching equals: a null title hashes to 31, and
        // equal titles give equal hashes.
        final int prime = 31;
        int result = 1;
        result = prime * result
                + ((fbAd.getAdTitle() == null) ? 0 : fbAd.getAdTitle().hashCode());
        return result;
    }

    @Override
    public boolean isValid() {
        // Age in milliseconds since loadTime; the ad is valid strictly between 0 and one hour, so
        // a check 30 minutes after loading passes, while a check in the same millisecond or after
        // 3600000 ms fails.
        long time = System.currentTimeMillis() - loadTime;
        return time < 3600000L && time > 0;
    }

    @Override
    public void registerViewForInteraction(View containerView) {
        try {
            // The impression is reported only after registration returns; if registration throws,
            // the exception is swallowed and nothing is reported.
            fbAd.registerViewForInteraction(containerView);
            StatsReporter.reportImpression(context, position, impressionType);
        } catch (Exception e) {
        }
    }

    @Override
    public void setImpressionType(String impressionType) {
        this.impressionType = impressionType;
    }

    @Override
    public void setMobulaAdListener(DuAdDataCallBack callback) {
        this.callBack = callback;
    }

    @Override
    public void setProcessClickUrlCallback(ClickEventListener callback) {
    }

    @Override
    public void unregisterView() {
        fbAd.unregisterView();
    }

    @Override
    public void registerViewForInteraction(View containerView, List<View> clickableViews) {
        try {
            // Works like the single-view form, but only clickableViews take clicks.
            fbAd.registerViewForInteraction(containerView, clickableViews);
            StatsReporter.reportImpression(context, position, impressionType);
        } catch (Exception e) {
        }
    }

    private AdListener adListener = new AdListener() {

        @Override
        public void onAdClicked(Ad ad) {
            if (callBack != null) {
                callBack.onAdClick();
            }
            // Click stats are reported whether or not a callback is set.
            StatsReporter.reportClick(context, position, impressionType);
        }

        @Override
        public void onAdLoaded(Ad ad) {
        }

        @Override
        public void onError(Ad ad, com.facebook.ads.AdError error) {
            // A null SDK error still notifies the callback, with AdError.UNKNOW_ERROR.
            if (error == null) {
                if (callBack != null) {
                    callBack.onAdError(AdError.UNKNOW_ERROR);
                }
                return;
            }
            if (callBack != null) {
                callBack.onAdError(new AdError(error.getErrorCode(), error.getErrorMessage()));
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
        }

    };
}
