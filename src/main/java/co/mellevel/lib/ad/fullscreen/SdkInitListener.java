/*
 * Calls loadAd on the owning MoPubInterstitialAd when the MoPub SDK reports that initialization
 * has finished.
 */
package co.mellevel.lib.ad.fullscreen;

import com.mopub.common.SdkInitializationListener;

class SdkInitListener implements SdkInitializationListener {
    final MoPubInterstitialAd owner;

    SdkInitListener(MoPubInterstitialAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationFinished() {
        owner.loadAd();
    }
}
