/*
 * Receives the outcome of the owner's native request. A failure is tracked, loading is cleared,
 * the listener is told, and the next ad of the placement loads. A success stores the ad and load timing and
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
        owner.reportLoadFail(owner, errorCode.getIntCode());
        owner.loading = false;
        if (owner.listener != null) {
            owner.listener.onError();
        }
        // Runs after the listener callback, so onError fires on every failed attempt, retries
        // included.
        owner.loadNextInGroup();
    }

    @Override
    public void onNativeLoad(NativeAd nativeAd) {
        owner.nativeAd = nativeAd;
        owner.loadedTime = System.currentTimeMillis();
        owner.reportLoaded(owner, owner.loadedTime - owner.requestTime);
        // Splash placements also log the same duration, formatted, as a separate event.
        if (owner.getGroupKey().contains("splash")) {
            Map<String, String> params = new HashMap<>(2, 1.0f);
            params.put("millis", AdUtils.formatLoadTime(owner.loadedTime - owner.requestTime));
            AdUtils.logEvent(owner.context, "app_splash_ad_loaded_millis", params);
        }

        nativeAd.setMoPubNativeEventListener(owner.eventListener);
        // For any other ad kind, loading stays true and no listener callback fires. For a static
        // ad, both bitmaps are cleared before bindNativeAd, and the listener is then notified
        // through onAdLoaded.
        if (nativeAd.getBaseNativeAd() instanceof StaticNativeAd) {
            owner.loading = false;
            owner.iconBitmap = owner.coverBitmap = null;
            owner.bindNativeAd();
            if (owner.listener != null) {
                owner.listener.onAdLoaded();
            }
        }
    }
}
