/*
 * Reacts to events from the ad held by a NativeAdView. Leaving the app, or a click, detaches this
 * listener and reloads the ad. A click also swaps the call-to-action for a progress bar and
 * notifies the view's click listener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;

class NativeAdListener extends AdListenerAdapter {
    final NativeAdView adView;

    NativeAdListener(NativeAdView adView) {
        this.adView = adView;
    }

    @Override
    public void onAdLeftApplication() {
        this.adView.ad.setListener(null);
        this.adView.ad.reload();
    }

    @Override
    public void onClick() {
        this.adView.needsRefresh = true;
        this.adView.callToActionView.setVisibility(View.INVISIBLE);
        this.adView.progressBar.setVisibility(View.VISIBLE);
        this.adView.ad.unregisterView();
        if (this.adView.adClickListener != null) {
            this.adView.adClickListener.onAdClick();
        }

        this.adView.ad.setListener(null);
        // After a click, AdmobNativeAd instances are not reloaded here, but every other ad type
        // is.
        if (!(this.adView.ad instanceof AdmobNativeAd)) {
            this.adView.ad.reload();
        }

    }
}
