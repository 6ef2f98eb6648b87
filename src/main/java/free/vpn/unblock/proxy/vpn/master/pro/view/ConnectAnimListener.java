/*
 * Decides, when a view animation ends, which delayed messages to post to the status view's
 * handler. It posts message 103 after 400 ms when a rating prompt is due, otherwise message 102
 * after 1200 ms. Message 104 follows after 480 ms depending on a full-ad check that uses the
 * stored failure count. Finally it preloads the "app_return" ad slot.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.view.animation.Animation;

import free.vpn.unblock.proxy.vpn.master.pro.helper.AnimationAdapter;
import app.ads.helper.AdPreloader;
import app.ads.helper.ConnectedFullAdHelper;
import app.ads.helper.ConnectStateManager;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.RateManager;

class ConnectAnimListener extends AnimationAdapter {
    private final VpnStatusView statusView;

    ConnectAnimListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int retryCount = ConnectStateManager.getInstance(statusView.context).getFailedTimes();
        boolean isRated = RateManager.canPromptRate(statusView.context, "conn_succ");
        // The rating branch is taken only when canPromptRate returns false and shouldShowRate
        // returns true for the "conn_succ" key.
        boolean needShowRating = !isRated && RateManager.shouldShowRate(statusView.context, "conn_succ");
        if (needShowRating) {
            statusView.handler.sendEmptyMessageDelayed(103, 400);
        } else {
            NativeAdBase nativeAdBase = (NativeAdBase) AdManager.getAd(statusView.context, "vpn_connected_native");
            if (nativeAdBase == null) {
                statusView.handler.sendEmptyMessageDelayed(102, 1200);
            } else {
                statusView.handler.sendEmptyMessageDelayed(102, 1200);
            }

            if (!ConnectedFullAdHelper.shouldShowConnectedFullAd(statusView.context, retryCount)) {
                statusView.handler.sendEmptyMessageDelayed(104, 480);
            }
        }
        // This check runs whichever branch was taken above, so on the rating path message 104
        // depends only on this result.
        if (ConnectedFullAdHelper.shouldShowConnectedFullAd(statusView.context, retryCount)) {
            statusView.handler.sendEmptyMessageDelayed(104, 480);
        }

        AdPreloader.preload(statusView.context, "app_return");
    }
}
