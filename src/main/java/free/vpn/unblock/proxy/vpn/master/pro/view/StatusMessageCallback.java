/*
 * Runs the delayed and polling work that VpnStatusView posts to its Handler, switching on the
 * message code. Codes 102 and 105 poll for ads: when none is ready they resend themselves, every
 * 300 ms and 320 ms, but only while the app is in the foreground, so polling ends once it goes to
 * the background. Code 104 defers to showConnectedFullAd, which sends 105 when it finds no ad, and
 * code 103 shows the connection rating dialog. Every path reads the status view's fields, and code
 * 103 needs its context to be a MainActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.fragment.app.FragmentTransaction;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.RateManager;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class StatusMessageCallback implements Handler.Callback {
    final VpnStatusView statusView;

    StatusMessageCallback(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public boolean handleMessage(Message msg) {
        RateDialogFragment rateFragment;
        switch(msg.what) {
            case 101:
                this.statusView.connectedTipsTv.setVisibility(View.GONE);
                break;
            case 102:
                // The returned ad is cast to NativeAdBase, so this placement must only yield
                // native ads.
                NativeAdBase nativeAd = (NativeAdBase)AdManager.getReadyAd(this.statusView.context, "vpn_connected_native", false, false);
                if (nativeAd == null) {
                    if (AppContext.getInstance().isForeground()) {
                        this.statusView.handler.sendEmptyMessageDelayed(102, 300L);
                    }
                } else {
                    this.statusView.showNativeAd(nativeAd);
                }
                break;
            case 103:
                rateFragment = RateManager.createRateRequest(this.statusView.context, "conn_succ");
                if (rateFragment != null) {
                    rateFragment.setFeedbackListener(new FeedbackListener(this));
                    // The fragment is added only to a live activity and only once;
                    // commitAllowingStateLoss lets the commit go through even after the activity
                    // has saved its state.
                    if (!((MainActivity)this.statusView.context).isDestroyed && !rateFragment.isAdded()) {
                        FragmentTransaction fragmentTransaction = ((MainActivity)this.statusView.context).getSupportFragmentManager().beginTransaction();
                        fragmentTransaction.add(rateFragment, "rate_conn_succ");
                        fragmentTransaction.commitAllowingStateLoss();
                    }
                }
                break;
            case 104:
                if (!AppFlags.adShowing) {
                    this.statusView.showConnectedFullAd();
                }
                break;
            case 105:
                // vpn_connected_full2 is tried before vpn_connected_full, and adPlace follows
                // whichever one produced the ad so the full-page activity opens that same
                // placement.
                String adPlace = "vpn_connected_full2";
                BaseAd ad = AdManager.getReadyAd(this.statusView.context, "vpn_connected_full2", false, false);
                if (ad == null) {
                    adPlace = "vpn_connected_full";
                    ad = AdManager.getReadyAd(this.statusView.context, "vpn_connected_full", false, false);
                }

                if (ad == null) {
                    if (AppContext.getInstance().isForeground()) {
                        this.statusView.handler.sendEmptyMessageDelayed(105, 320L);
                    }
                } else if (!AppFlags.adShowing) {
                    if (ad instanceof NativeAdBase) {
                        FullNativeAdActivity.startPage(this.statusView.context, adPlace);
                    } else {
                        ad.show();
                    }
                }
        }

        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }
}
