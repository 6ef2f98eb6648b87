package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.animation.ObjectAnimator;
import android.view.View;

// Fades the welcome background in.
class WelcomeAnimationRunner implements Runnable {

    final VipWelcomeActivity activity;

    WelcomeAnimationRunner(VipWelcomeActivity vipWelcomeActivity) {
        this.activity = vipWelcomeActivity;
    }

    @Override
    public void run() {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(activity.bgImage, View.ALPHA, 0f, 1f);
        alpha.setDuration(800);
        alpha.start();
    }
}
