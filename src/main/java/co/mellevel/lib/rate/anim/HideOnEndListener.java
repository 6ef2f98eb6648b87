/*
 * Animation listener that sets its view to GONE when the animation ends, so the view stops taking
 * layout space after sliding out.
 */
package co.mellevel.lib.rate.anim;

import android.view.View;
import android.view.animation.Animation;

import co.mellevel.lib.rate.AnimationListenerAdapter;

final class HideOnEndListener extends AnimationListenerAdapter {

    final View view;

    HideOnEndListener(final View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(final Animation animation) {
        view.setVisibility(View.GONE);
    }

}
