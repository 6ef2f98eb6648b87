package free.vpn.unblock.proxy.vpn.master.pro.view;

import app.core.common.shared.base.lib.main.util.ViewAnimUtil;

class DelayedViewRunnable implements Runnable {
    private final VpnStatusView statusView;

    DelayedViewRunnable(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void run() {
        ViewAnimUtil.animateView(statusView.eyeIv, 1200);
        ViewAnimUtil.animateView(statusView.connectedTipsTv, 1200);
    }
}
