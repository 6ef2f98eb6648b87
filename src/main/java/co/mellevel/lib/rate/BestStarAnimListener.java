/*
 * When the fifth star's light-up animation ends, this posts message 202 to the dialog's handler,
 * which starts that star's pulse.
 */
package co.mellevel.lib.rate;

import android.view.animation.Animation;

class BestStarAnimListener extends AnimationListenerAdapter {

    final RateAnimHandler owner;

    BestStarAnimListener(RateAnimHandler rateAnimHandler) {
        owner = rateAnimHandler;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        owner.owner.handler.sendEmptyMessage(202);
    }
}
