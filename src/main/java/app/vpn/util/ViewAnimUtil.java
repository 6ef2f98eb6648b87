/*
 * Builds and runs view animations: fades, a wobble with an endless alpha pulse, slides in or out,
 * and a continuous spin. The fade and wobble helpers start their animations on the given view
 * themselves. slideAnimation attaches its set and returns it, while createSpinAnimation only
 * returns an animation for the caller to start. Visibility is switched in the same call that
 * starts a fade or slide, so the view's final state is set before the animation finishes.
 */
package app.vpn.util;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.view.animation.TranslateAnimation;

public class ViewAnimUtil {

    /**
     * Both one-argument fades use an 800 ms duration.
     */
    public static void fadeOut(View view) {
        fadeOut(view, 800L);
    }

    public static void fadeIn(View view) {
        fadeIn(view, 800L);
    }

    public static void playWobble(View view) {
        ViewAnimUtil.fadeIn(view);
        float rotate = -15;
        // Shifting right by one halves the size, so a 200×80 view pivots at (100, 40); before
        // layout both sizes are 0 and the pivot falls on the top-left corner.
        int pivotX = view.getWidth() >> 1;
        int pivotY = view.getHeight() >> 1;
        // Turns from -15 degrees back to 0 over 200 ms after a 200 ms delay; fill-after holds the
        // view at 0 once it ends.
        RotateAnimation animation = new RotateAnimation(rotate, 0, Animation.ABSOLUTE, pivotX, Animation.ABSOLUTE, pivotY);
        animation.setFillAfter(true);
        animation.setDuration(200);
        animation.setStartOffset(200);
        view.setAnimation(animation);
        view.animate();

        pulseAlpha(view);
    }

    private static void pulseAlpha(View view) {
        ObjectAnimator alpha = ObjectAnimator.ofFloat(view, View.ALPHA, 0f, 1f);
        // Fades from 0 to 1 and back every 900 ms without end, since the animator is neither
        // stored nor cancelled here.
        alpha.setRepeatCount(ValueAnimator.INFINITE);
        alpha.setRepeatMode(ValueAnimator.REVERSE);
        alpha.setDuration(900);
        alpha.start();
    }

    public static void fadeOut(View view, long duration) {
        // Starts from the view's current alpha, so a half-transparent view fades from 0.5; the
        // running animation keeps the view drawn even though it is set invisible right after.
        AlphaAnimation alpha = new AlphaAnimation(view.getAlpha(), 0.0f);
        alpha.setDuration(duration);
        view.startAnimation(alpha);
        view.setVisibility(View.INVISIBLE);
    }

    public static void fadeIn(View view, long duration) {
        final AlphaAnimation alpha = new AlphaAnimation(0.0f, 1.0f);
        alpha.setDuration(duration);
        view.startAnimation(alpha);
        view.setVisibility(View.VISIBLE);
    }

    /**
     * @param direction 11 and 12 slide horizontally, 13 and 14 vertically
     * @param mode      21 slides the view in, any other value slides it out
     */
    public static AnimationSet slideAnimation(int direction, int mode, View slideView) {
        // Offsets are fractions of the view's own size: 11 starts half a width to the right, 12 to
        // the left, 13 half a height below, 14 above. Any other direction leaves both at 0, so the
        // set only fades.
        final float rate = 0.5F;
        float fromX = 0.0F;
        float fromY = 0.0F;
        switch (direction) {
            case 11:
                fromX = rate;
                break;
            case 12:
                fromX = -rate;
                break;
            case 13:
                fromY = rate;
                break;
            case 14:
                fromY = -rate;
                break;
        }
        AlphaAnimation alpha;
        TranslateAnimation mTranslateAnim;
        if (mode == 21) {
            alpha = new AlphaAnimation(0f, 1f);
            mTranslateAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, fromX, Animation.RELATIVE_TO_SELF, 0,
                    Animation.RELATIVE_TO_SELF, fromY, Animation.RELATIVE_TO_SELF, 0);
        } else {
            alpha = new AlphaAnimation(1f, 0f);
            // Sliding out moves to the negated offset, so direction 11 enters from the right and
            // leaves to the left, continuing the same motion.
            mTranslateAnim = new TranslateAnimation(
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -fromX,
                    Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_SELF, -fromY);
        }
        // The fade ends at 800 ms while the movement runs 2000 ms, so opacity settles well before
        // the view stops moving.
        alpha.setDuration(800);
        mTranslateAnim.setDuration(2000);
        mTranslateAnim.setInterpolator(new AccelerateDecelerateInterpolator());

        AnimationSet set = new AnimationSet(true);
        set.addAnimation(alpha);
        set.addAnimation(mTranslateAnim);
        // The set is attached, not started; with no start time set, it begins on the view's next
        // drawn frame.
        slideView.setAnimation(set);
        if (mode == 21) {
            slideView.setVisibility(View.VISIBLE);
        } else {
            slideView.setVisibility(View.INVISIBLE);
        }
        return set;
    }

    public static Animation createSpinAnimation(long duration) {
        // A full turn around the centre, linear so the speed stays even across endless repeats;
        // the caller must start it on a view.
        RotateAnimation animation = new RotateAnimation(0f, 360f
                , Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        animation.setInterpolator(new LinearInterpolator());
        animation.setRepeatCount(Animation.INFINITE);
        animation.setDuration(duration);
        return animation;
    }
}
