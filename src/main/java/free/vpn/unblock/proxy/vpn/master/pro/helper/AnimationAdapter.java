package free.vpn.unblock.proxy.vpn.master.pro.helper;

import android.view.animation.Animation;

// An Animation listener whose subclasses override only the callbacks they need.
public abstract class AnimationAdapter implements Animation.AnimationListener {
    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
