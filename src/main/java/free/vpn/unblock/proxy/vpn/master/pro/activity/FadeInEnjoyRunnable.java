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
        ObjectAnimator aniY = ObjectAnimator.ofFloat(activity.enjoyImage, View.ALPHA, 0f, 1f);
        aniY.setDuration(800);
        aniY.setStartDelay(800);
        aniY.start();
    }
}
