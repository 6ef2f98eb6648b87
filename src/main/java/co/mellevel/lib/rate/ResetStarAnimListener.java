/*
 * When the fifth star's pulse ends, this posts 203 after 400 ms, so the handler hides the stars
 * and may restart the loop.
 */
package co.mellevel.lib.rate;

import android.view.animation.Animation;

class ResetStarAnimListener extends AnimationListenerAdapter {

    final RateAnimHandler owner;

    ResetStarAnimListener(RateAnimHandler rateAnimHandler) {
        owner = rateAnimHandler;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.owner.handler.sendEmptyMessageDelayed(203, 400L);
    }
}
