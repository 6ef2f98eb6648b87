/*
 * When the splash-to-home animation ends, tells the hosting MainActivity to hide both the splash
 * layout and the splash fragment.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

class HomeTransitionEndListener extends AnimatorListenerAdapter {
    final SplashFragment fragment;

    HomeTransitionEndListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // Both calls cast the context, so nothing is done once the fragment has lost it.
        if (fragment.context != null) {
            ((MainActivity) fragment.context).hideSplashLayout();
            ((MainActivity) fragment.context).hideSplashFragment();
        }
    }
}
