/*
 * Factory methods for short view animations: a scale about the view's centre, a fade-out, and two
 * vertical slides. Each returns an unstarted Animation for the caller to attach. The two slide
 * methods also change the view's visibility, one when the animation ends through HideOnEndListener
 * and one at once.
 */
package co.mellevel.lib.rate.anim;

import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;

public class AnimationUtils {

    public static Animation createScaleIn(final long duration) {
        return createScale(0f, 1f, duration);
    }

    public static Animation createScale(final float startScale, final float endScale, final long duration) {
        final Animation anim = new ScaleAnimation(
                startScale, endScale, startScale, endScale,
                Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
        anim.setDuration(duration);
        return anim;
    }

    public static Animation createFadeOut(final long duration) {
        final Animation anim = new AlphaAnimation(1f, 0f);
        anim.setDuration(duration);
        return anim;
    }

    public static Animation createSlideOutAndHide(final View view) {
        // Moves the view down by its own height over 600 ms; the listener then sets the view to
        // GONE.
        final Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 1f);
        anim.setDuration(600);
        anim.setAnimationListener(new HideOnEndListener(view));
        return anim;
    }

    public static Animation createSlideDown(View view) {
        final Animation anim = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_SELF, 0f,
                Animation.RELATIVE_TO_SELF, -1f, Animation.RELATIVE_TO_SELF, 0f);
        anim.setDuration(600);
        anim.setInterpolator(new AccelerateDecelerateInterpolator());
        // Made visible before the caller starts the animation, so the slide from one view height
        // above is seen even if the view was hidden, for example by createSlideOutAndHide.
        view.setVisibility(View.VISIBLE);
        return anim;
    }
}
