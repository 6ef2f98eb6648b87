/*
 * Image view that spins its drawable about its centre without end, one full turn every 64 seconds,
 * while it is attached, laid out and visible. The window, size and visibility callbacks all feed
 * into prepareAnimation and startRotation. prepareAnimation builds the RotateAnimation lazily and
 * attaches it only when the view has a width and is VISIBLE; startRotation then starts it.
 * Detaching drops the animation object so it is rebuilt next time. Hiding only clears the
 * animation and keeps the object for reuse.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;

import androidx.appcompat.widget.AppCompatImageView;

public class RotatingImageView extends AppCompatImageView {
    private RotateAnimation rotateAnimation;
    /**
     * True between a successful prepareAnimation and the next clear; it blocks a second attach and
     * gates releaseAnimation.
     */
    private boolean animating;

    public RotatingImageView(Context context) {
        super(context);
    }

    public RotatingImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RotatingImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    private void releaseAnimation() {
        if (this.animating) {
            super.clearAnimation();
            this.animating = false;
            this.rotateAnimation = null;
        }
    }

    private void stopAnimation() {
        super.clearAnimation();
        this.animating = false;
    }

    private void prepareAnimation() {
        if (!this.animating && this.getWidth() > 0 && this.getVisibility() == View.VISIBLE) {
            if (this.rotateAnimation == null) {
                this.rotateAnimation = new RotateAnimation(0, 360, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                // 64000 ms per 360 degrees is 5.625 degrees per second; pivots at 0.5 of width and
                // height put the axis at the centre.
                this.rotateAnimation.setDuration(64000);
                this.rotateAnimation.setInterpolator(new LinearInterpolator());
                this.rotateAnimation.setRepeatCount(Animation.INFINITE);
                this.rotateAnimation.setRepeatMode(Animation.RESTART);
            }
            super.setAnimation(this.rotateAnimation);
            this.animating = true;
        }
    }

    private void startRotation() {
        if (!this.animating) {
            this.prepareAnimation();
        }

        if (this.rotateAnimation != null) {
            super.startAnimation(this.rotateAnimation);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.prepareAnimation();
        this.startRotation();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.releaseAnimation();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        if (w > 0) {
            this.prepareAnimation();
        }

    }

    @Override
    protected void onVisibilityChanged(View changedView, int visibility) {
        super.onVisibilityChanged(changedView, visibility);
        if (visibility != View.INVISIBLE && visibility != View.GONE) {
            this.startRotation();
        } else {
            this.stopAnimation();
        }

    }
}
