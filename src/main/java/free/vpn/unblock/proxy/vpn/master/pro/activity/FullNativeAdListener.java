/*
 * Listens to a native ad shown in a FullNativeAdActivity: leaving the app detaches this listener
 * and reloads the ad, while a click sets both of the activity's ad flags to true.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.NativeAdBase;

class FullNativeAdListener extends AdListenerAdapter {

    final FullNativeAdActivity activity;
    final NativeAdBase nativeAd;

    FullNativeAdListener(FullNativeAdActivity activity, NativeAdBase nativeAd) {
        this.activity = activity;
        this.nativeAd = nativeAd;
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        // The listener is cleared before reload so callbacks from the reloaded ad do not reach
        // this listener.
        nativeAd.setListener(null);
        nativeAd.reload();
    }

    @Override
    public void onClick() {
        super.onClick();
        activity.isAdReady = true;
        activity.isAdFailed = true;
    }
}
