/*
 * Receives the outcome of the owner's native request. A failure is tracked, loading5 is cleared,
 * the listener is told, and the owner retries. A success stores the ad and load timing and
 * attaches the click observer. It only binds and reports ads that expose static content.
 */
package co.mellevel.lib.ad.nativead;

import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeErrorCode;
import com.mopub.nativeads.StaticNativeAd;

import java.util.HashMap;
import java.util.Map;

import co.mellevel.lib.ad.helper.AdUtils;

class NativeLoadObserver implements MoPubNative.MoPubNativeNetworkListener {
    final MoPubNativeAd owner;

    NativeLoadObserver(MoPubNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onNativeFail(NativeErrorCode errorCode) {
        owner.trackLoadFail(owner, errorCode.getIntCode());
        owner.loading5 = false;
        if (owner.adListener != null) {
            owner.adListener.onError();
        }
        // Runs after the listener callback, so onError fires on every failed attempt, retries
        // included.
        owner.retryLoad();
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        owner.nativeAd = nativeAd;
        owner.loadEndTime = System.currentTimeMillis();
        owner.trackLoadTime(owner, owner.loadEndTime - owner.loadStartTime);
        // Splash placements also log the same duration, formatted, as a separate event.
        if (owner.getPlacementName().contains("splash")) {
            Map<String, String> params = new HashMap<>(2, 1.0f);
            params.put("millis", AdUtils.formatLoadTime(owner.loadEndTime - owner.loadStartTime));
            AdUtils.logEvent(owner.context, "app_splash_ad_loaded_millis", params);
        }

        nativeAd.setMoPubNativeEventListener(owner.eventListener);
        // For any other ad kind, loading5 stays true and no listener callback fires. For a static
        // ad, both bitmaps are cleared before bindNativeAd, and the listener is then notified
        // through onAdRewarded.
        if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
            owner.loading5 = false;
            owner.iconBitmap = owner.coverBitmap = null;
            owner.bindNativeAd();
            if (owner.adListener != null) {
                owner.adListener.onAdRewarded();
            }
        }
    }
}
