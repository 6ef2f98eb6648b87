/*
 * Counts how often the hint animation of ACRateHintActivity ends. The first end starts a fresh
 * animation on the same image view, and the second end finishes the activity, so the hint plays
 * twice.
 */
package co.mellevel.lib.rate.activity;

import android.view.View;
import android.view.animation.Animation;

import co.mellevel.lib.rate.ViewIds;

class RateHintAnimationListener implements Animation.AnimationListener {
    private int playCount;
    final ACRateHintActivity activity;

    RateHintAnimationListener(ACRateHintActivity activity) {
        this.activity = activity;
        this.playCount = 0;
    }

    public void onAnimationEnd(Animation animation) {
        // Post-increment tests the old value: 0 on the first end, 1 afterwards.
        if (this.playCount++ == 0) {
            View view = this.activity.findViewById(ViewIds.imageViewHint);
            view.startAnimation(this.activity.createHintAnimation());
        } else {
            this.activity.finish();
        }

    }

    public void onAnimationRepeat(Animation animation) {
    }

    public void onAnimationStart(Animation animation) {
    }
}
