/*
 * Forwards a loaded ad's events to its owner. A click reports the click and calls
 * adListener.onClick; an impression tracks a show and calls adListener.onAdRequested.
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
        if (owner.adListener != null) {
            owner.adListener.onClick();
        }
    }

    @Override
    public void onImpression(View view) {
        owner.trackShow(owner);
        if (owner.adListener != null) {
            owner.adListener.onAdRequested();
        }
    }
}
