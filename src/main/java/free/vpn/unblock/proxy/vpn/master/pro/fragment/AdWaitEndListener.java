/*
 * Listens for the end of a splash animation. Unless the splash ad was clicked, it shrinks the
 * splash toward the activity's center point and hides the countdown bar.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

class AdWaitEndListener extends AnimatorListenerAdapter {
    final SplashFragment fragment;

    AdWaitEndListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        // A click on the ad sets adClicked in SplashAdClickListener, so the splash stays on
        // screen.
        if (!fragment.adClicked) {
            if (fragment.rootView == null) {
                fragment.dismissed = true;
            }

            fragment.hideToTarget(((MainActivity) fragment.context).getCenterX(), ((MainActivity) fragment.context).getCenterY());
            fragment.countdownBar.setVisibility(View.INVISIBLE);
        }
    }
}
