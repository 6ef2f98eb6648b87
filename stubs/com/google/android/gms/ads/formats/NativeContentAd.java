/* Stand-in for the AdMob SDK's content native ad (not served here): a blank ad. */
package com.google.android.gms.ads.formats;

public class NativeContentAd {
    public interface OnContentAdLoadedListener {
        void onContentAdLoaded(NativeContentAd ad);
    }
}
