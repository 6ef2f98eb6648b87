/* Stand-in for the AdMob SDK's app-install native ad (not served here): a blank ad. */
package com.google.android.gms.ads.formats;

public class NativeAppInstallAd {
    public interface OnAppInstallAdLoadedListener {
        void onAppInstallAdLoaded(NativeAppInstallAd ad);
    }
}
