/*
 * Treats a VPN that is still not running when the connecting animator ends as a failed attempt. It
 * disconnects, increments the view's failure counter, shows the fail promotion and saves the count
 * to ConnectStateManager. It then logs a failure event whose name depends on whether the preferred
 * protocol is "ipsec".
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.text.TextUtils;

import co.mellevel.lib.VpnManager;

import app.ads.helper.ConnectStateManager;

class ConnectFailListener extends AnimatorListenerAdapter {
    private final VpnStatusView statusView;

    ConnectFailListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // Every listener is cleared from this animator first, so later runs of the same animator
        // no longer call back here.
        animation.removeAllListeners();
        if (!VpnManager.getInstance(statusView.context).isVpnRunning()) {
            VpnManager.getInstance(statusView.context).disconnect();
            statusView.failedTimes++;
            statusView.showConnectFailPromotion();
            ConnectStateManager.getInstance(statusView.context).setFailedTimes(statusView.failedTimes);

            if (TextUtils.equals(VpnManager.getInstance(statusView.context).getPreferredProtocol(), "ipsec")) {
                VpnManager.getInstance(statusView.context).logEvent("vpn_4_connect_fail_ipsec");
            } else {
                VpnManager.getInstance(statusView.context).logEvent("vpn_4_connect_fail");
            }
        }
    }
}
