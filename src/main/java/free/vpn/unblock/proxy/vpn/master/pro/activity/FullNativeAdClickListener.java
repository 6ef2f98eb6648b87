/*
 * Handles a click on a full-screen native ad by updating the ad state and views of the
 * FullNativeAdActivity it was given.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.view.View;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.NativeAdBase;

class FullNativeAdClickListener extends AdListenerAdapter {
    final FullNativeAdActivity activity;
    final NativeAdBase ad;

    FullNativeAdClickListener(FullNativeAdActivity activity, NativeAdBase ad) {
        this.activity = activity;
        this.ad = ad;
    }

    @Override
    public void onClick() {
        super.onClick();
        activity.isAdReady = true;
        activity.isAdFailed = true;

        // Detaches the ad from its view and clears the ad's listener so later ad callbacks stop
        // reaching this object, and swaps the action button for the progress view.
        ad.unregisterView();
        activity.actionButton.setVisibility(View.GONE);
        activity.progressView.setVisibility(View.VISIBLE);
        ad.setListener(null);
    }
}
