/*
 * Forwards a loaded ad's events to its owner. A click reports the click and calls
 * listener.onClick; an impression tracks a show and calls listener.onAdShown.
 */
package co.mellevel.lib.ad.nativead;

import android.view.View;

import com.mopub.nativeads.NativeAd;

class NativeClickObserver implements NativeAd.MoPubNativeEventListener {
    final MoPubNativeAd owner;

    NativeClickObserver(MoPubNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onClick(View view) {
        owner.reportClick(owner);
        if (owner.listener != null) {
            owner.listener.onClick();
        }
    }

    @Override
    public void onImpression(View view) {
        owner.reportShowDefault(owner);
        if (owner.listener != null) {
            owner.listener.onAdShown();
        }
    }
}
