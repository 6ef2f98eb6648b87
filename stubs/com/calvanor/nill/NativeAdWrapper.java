/* Stand-in for the DU SDK's wrapper of an AdMob native ad (not in the tree): holds the app-install or content ad. */
package com.calvanor.nill;

import com.google.android.gms.ads.formats.NativeAppInstallAd;
import com.google.android.gms.ads.formats.NativeContentAd;

public class NativeAdWrapper {
    final Object ad;

    public NativeAdWrapper(NativeAppInstallAd ad) {
        this.ad = ad;
    }

    public NativeAdWrapper(NativeContentAd ad) {
        this.ad = ad;
    }
}
