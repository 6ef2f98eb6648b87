/*
 * Fades the activity's enjoyImage from transparent to opaque over 800 ms, after an 800 ms delay,
 * so the image is fully shown about 1.6 s after run is called.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.animation.ObjectAnimator;
import android.view.View;

class FadeInEnjoyRunnable implements Runnable {

    final VipWelcomeActivity activity;

    FadeInEnjoyRunnable(VipWelcomeActivity vipWelcomeActivity) {
        this.activity = vipWelcomeActivity;
    }

    @Override
    public void run() {
        ObjectAnimator fadeIn = ObjectAnimator.ofFloat(activity.enjoyImage, View.ALPHA, 0f, 1f);
        fadeIn.setDuration(800);
        fadeIn.setStartDelay(800);
        fadeIn.start();
    }
}
