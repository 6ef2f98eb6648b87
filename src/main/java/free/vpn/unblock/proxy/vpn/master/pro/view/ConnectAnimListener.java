package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.view.animation.Animation;

import app.core.common.shared.base.lib.main.logic.AnimationEndAdapter;
import app.core.common.shared.base.lib.main.logic.AppEventLogger;
import app.core.common.shared.base.lib.main.logic.ConnectRetryHelper;
import app.core.common.shared.base.lib.main.logic.ConnectStateManager;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.RateManager;

class ConnectAnimListener extends AnimationEndAdapter {
    private final VpnStatusView statusView;

    ConnectAnimListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        int retryCount = ConnectStateManager.getInstance(statusView.context).getConnectState();
        boolean isRated = RateManager.isRated(statusView.context, "conn_succ");
        boolean needShowRating = !isRated && RateManager.shouldShowRating(statusView.context, "conn_succ");
        if (needShowRating) {
            statusView.handler.sendEmptyMessageDelayed(103, 400);
        } else {
            NativeAdBase nativeAdBase = (NativeAdBase) AdManager.getAd(statusView.context, "vpn_connected_native");
            if (nativeAdBase == null) {
                statusView.handler.sendEmptyMessageDelayed(102, 1200);
            } else {
                statusView.handler.sendEmptyMessageDelayed(102, 1200);
            }

            if (!ConnectRetryHelper.shouldNotify(statusView.context, retryCount)) {
                statusView.handler.sendEmptyMessageDelayed(104, 480);
            }
        }
        if (ConnectRetryHelper.shouldNotify(statusView.context, retryCount)) {
            statusView.handler.sendEmptyMessageDelayed(104, 480);
        }

        AppEventLogger.logEvent(statusView.context, "app_return");
    }
}
