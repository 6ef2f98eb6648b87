/*
 * Drives the looping star animation of RateDialogFragment as a three-step message cycle on the
 * fragment's handler. Message 201 lights the five stars one after another, and the end of the
 * fifth star's animation posts 202. Message 202 pulses the fifth copy star, and when that ends 203
 * is posted 400 ms later. Message 203 hides the stars and posts 201 again after 2 s. The
 * fragment's rateClicked flag stops the cycle at steps 202 and 203.
 */
package co.mellevel.lib.rate;

import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.ImageView;

import co.mellevel.lib.rate.anim.AnimationUtils;

// 201: 依次点亮星星, 202: 第五颗星放大淡出, 203: 复位并重新循环
class RateAnimHandler implements Handler.Callback {

    /**
     * Fragment whose views, handler and rateClicked flag every step reads; both animation
     * listeners reach the handler through this field.
     */
    final RateDialogFragment owner;

    RateAnimHandler(RateDialogFragment fragment) {
        owner = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 201) {
            long offset = 0;
            int duration = 200;
            // Each star starts 200 ms after the one before, at offsets 200, 400, 600, 800 and 1000
            // ms. Only the fifth reaches 1000, so it alone gets a 480 ms scale instead of 200 ms.
            for (int i = 0; i < 5; i++) {
                offset += 200;
                if (offset == 1000) {
                    duration = 480;
                }
                Animation animation = AnimationUtils.createScaleIn(duration);
                animation.setStartOffset(offset);
                owner.starViews[i].startAnimation(animation);
                owner.starViews[i].setImageResource(R.drawable.ic_star_checked);
                owner.starViews[i].setVisibility(View.VISIBLE);

                // The fifth star gets the best image and carries the listener that posts 202 when
                // its animation ends, which chains the next step of the cycle.
                if (i == 4) {
                    owner.starViews[i].setImageResource(R.drawable.ic_star_best);
                    animation.setAnimationListener(new BestStarAnimListener(this));
                }
            }
        } else if (msg.what == 202) {
            // Once the user has tapped, the pulse is skipped and the cycle ends here.
            if (owner.rateClicked) {
                return false;
            }
            owner.copyStarViews[4].setImageResource(R.drawable.ic_star_best);
            Animation scaleAnim = AnimationUtils.createScale(1.02f, 1.8f, 1200L);
            // A repeat count of 2 asks each animation to play three times in total.
            scaleAnim.setRepeatCount(2);
            Animation fadeOutAnim = AnimationUtils.createFadeOut(1200L);
            fadeOutAnim.setRepeatCount(2);
            AnimationSet animationSet = new AnimationSet(true);
            animationSet.addAnimation(scaleAnim);
            animationSet.addAnimation(fadeOutAnim);
            owner.copyStarViews[4].startAnimation(animationSet);
            // When the set ends, ResetStarAnimListener posts 203 after 400 ms.
            animationSet.setAnimationListener(new ResetStarAnimListener(this));
        } else if (msg.what == 203) {
            // Hides all five stars so the next 201 pass lights them again from empty.
            for (ImageView starView : owner.starViews) {
                starView.setVisibility(View.INVISIBLE);
            }
            owner.copyStarViews[4].setImageResource(R.drawable.ic_star_normal);
            if (!owner.rateClicked) {
                owner.handler.sendEmptyMessageDelayed(201, 2000L); // 重新循环
            }
        }
        // Returning false lets the Handler also run its own handleMessage after this callback.
        return false;
    }
}
