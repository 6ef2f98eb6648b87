/*
 * Slides the activity's dotRightImage into place over 600 ms. It starts 0.8 of its own width to
 * the left and 0.8 of its own height below its final position.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;

class SlideDotRightRunnable implements Runnable {

    final VipWelcomeActivity activity;

    SlideDotRightRunnable(VipWelcomeActivity vipWelcomeActivity) {
        this.activity = vipWelcomeActivity;
    }

    @Override
    public void run() {
        TranslateAnimation transAnim = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -0.8f,
                Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0.8f,
                Animation.RELATIVE_TO_SELF, 0f);
        transAnim.setDuration(600);
        activity.dotRightImage.startAnimation(transAnim);
    }
}
