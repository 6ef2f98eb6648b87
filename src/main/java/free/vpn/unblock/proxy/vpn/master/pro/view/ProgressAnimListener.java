/*
 * Starts the second stage of the connecting progress bar when the first animator ends. A new
 * animator, stored on the view, runs from 40% of the bar's max up to the max. It takes 29.2 s when
 * not on Wi-Fi and 19.2 s otherwise, and it reports its end to the view's shared animatorListener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.widget.ProgressBar;

import app.vpn.util.AppUtils;

class ProgressAnimListener extends AnimatorListenerAdapter {
    private final VpnStatusView statusView;

    ProgressAnimListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        // continue the progress from 40% up to the maximum
        ProgressBar bar = statusView.connectingProgress;
        // The start value is truncated to an int, so a max of 100 gives 40 to 100, while a max of
        // 99 gives 39 (from 39.6) to 99.
        statusView.progressAnimator = ObjectAnimator.ofInt(bar, "progress",
                (int) (statusView.connectingProgress.getMax() * 0.4), statusView.connectingProgress.getMax());
        long duration = AppUtils.isNotOnWifi(statusView.context) ? 29200 : 19200;
        statusView.progressAnimator.setDuration(duration);
        statusView.progressAnimator.removeAllListeners();
        statusView.progressAnimator.addListener(statusView.animatorListener);
        statusView.progressAnimator.start();
    }
}
