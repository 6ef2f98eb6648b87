/*
 * Fades out the status view's eye image and its connected-tips text together, each over 1200 ms.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import app.vpn.util.ViewAnimUtil;

class DelayedViewRunnable implements Runnable {
    private final VpnStatusView statusView;

    DelayedViewRunnable(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void run() {
        ViewAnimUtil.fadeOut(statusView.eyeIv, 1200);
        ViewAnimUtil.fadeOut(statusView.connectedTipsTv, 1200);
    }
}
