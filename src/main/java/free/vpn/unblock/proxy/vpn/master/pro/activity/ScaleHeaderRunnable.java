/*
 * Grows the activity's headerImage on both axes from 0 to full size, overshoots to 1.1 and settles
 * back at 1, all within 400 ms, with the steps sharing that time evenly.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.animation.ObjectAnimator;
import android.view.View;

class ScaleHeaderRunnable implements Runnable {

    final VipWelcomeActivity activity;

    ScaleHeaderRunnable(VipWelcomeActivity vipWelcomeActivity) {
        this.activity = vipWelcomeActivity;
    }

    @Override
    public void run() {
        ObjectAnimator headerScaleXAnim = ObjectAnimator.ofFloat(activity.headerImage, View.SCALE_X, 0f, 1f, 1.1f, 1f);
        ObjectAnimator headerScaleYAnim = ObjectAnimator.ofFloat(activity.headerImage, View.SCALE_Y, 0f, 1f, 1.1f, 1f);
        headerScaleXAnim.setDuration(400);
        headerScaleYAnim.setDuration(400);
        headerScaleXAnim.start();
        headerScaleYAnim.start();
        // The view starts at scale 0, so making it visible here does not flash it at full size.
        activity.headerImage.setVisibility(View.VISIBLE);
    }
}
