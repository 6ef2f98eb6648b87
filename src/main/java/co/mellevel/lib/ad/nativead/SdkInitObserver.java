/*
 * When SDK initialization finishes and the owner already has a native loader, this issues the
 * request with the owner's stored parameters. It writes mopub_native_ad_status as 1 just before
 * the request call and 0 right after it returns.
 */
package co.mellevel.lib.ad.nativead;

import com.mopub.common.SdkInitializationListener;

import co.mellevel.lib.ad.helper.AdUtils;

class SdkInitObserver implements SdkInitializationListener {
    final MoPubNativeAd owner;

    SdkInitObserver(MoPubNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onInitializationFinished() {
        if (owner.mopubNative != null) {
            // after sdk init finished, try make request.
            AdUtils.getSdkPrefs(owner.context).edit().putInt("mopub_native_ad_status", 1).apply();
            owner.mopubNative.makeRequest(owner.mRequestParameters);
            AdUtils.getSdkPrefs(owner.context).edit().putInt("mopub_native_ad_status", 0).apply();
        }
    }
}
