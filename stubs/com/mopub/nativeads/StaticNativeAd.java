/* Stand-in for the MoPub SDK (not served here): a blank static native ad whose texts are the ad unit id, no images. */
package com.mopub.nativeads;

public class StaticNativeAd extends BaseNativeAd {
    private final String adUnitId;

    public StaticNativeAd(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public String getTitle() {
        return adUnitId;
    }

    public String getText() {
        return adUnitId;
    }

    public String getCallToAction() {
        return adUnitId;
    }

    public String getIconImageUrl() {
        return null;
    }

    public String getMainImageUrl() {
        return null;
    }

    public String getPrivacyInformationIconClickThroughUrl() {
        return null;
    }
}
