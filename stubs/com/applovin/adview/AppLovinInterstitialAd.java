/* Stand-in for the AppLovin SDK (the release the app calls is not served here): a(sdk, context) makes an interstitial dialog (scrambled name c_2). */
package com.applovin.adview;

import android.content.Context;

import b.a.d.o;

public class AppLovinInterstitialAd {
    public static c_2 a(o sdk, Context context) {
        return new c_2();
    }
}
