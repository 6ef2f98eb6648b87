/*
 * Runs when the splash shrink animation ends, reading and changing the shared SplashFragment's
 * views and flags: it shows the close view, hides the splash root, and hands off to the hosting
 * activity to hide its splash layout.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

class ShrinkToTargetEndListener extends AnimatorListenerAdapter {
    final SplashFragment fragment;

    ShrinkToTargetEndListener(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        super.onAnimationEnd(animation);
        fragment.closeView.setVisibility(View.VISIBLE);
        fragment.rootView.setVisibility(View.INVISIBLE);
        // After an ad click the ad layout's tag is cleared and the layout hidden; otherwise both
        // stay as they were.
        if (fragment.adClicked) {
            fragment.adLayout.setTag(null);
            fragment.adLayout.setVisibility(View.INVISIBLE);
        }

        // The cast requires a MainActivity host, and a null context skips the call.
        if (fragment.context != null) {
            ((MainActivity) fragment.context).hideSplashLayout();
        }
    }
}
