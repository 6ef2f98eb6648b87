/*
 * Shows a short hint: an animated image plus a long toast whose text is filled with the app's
 * name. onStart starts the animation, and RateHintAnimationListener replays it once when it ends,
 * then finishes the activity. onStop also finishes it, so the hint is gone once the user leaves.
 */
package co.mellevel.lib.rate.activity;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.Toast;

import co.mellevel.lib.rate.LayoutIds;
import co.mellevel.lib.rate.StringIds;
import co.mellevel.lib.rate.ViewIds;

public class ACRateHintActivity extends Activity {
    /**
     * One listener instance is shared by every animation this activity creates, so its play count
     * spans both runs.
     */
    private Animation.AnimationListener animationListener = new RateHintAnimationListener(this);

    /**
     * Builds three staggered steps: a fade in from 0 ms, a slide up by half the parent's height
     * from 300 ms, and a fade out from 600 ms. The false flag lets each child keep its own
     * interpolator.
     */
    final Animation createHintAnimation() {
        AlphaAnimation appear = new AlphaAnimation(0.0F, 1.0F);
        appear.setDuration(600L);
        TranslateAnimation moveUp = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_SELF, 0.0F, Animation.RELATIVE_TO_PARENT, -0.5F);
        moveUp.setDuration(600L);
        moveUp.setStartOffset(300L);
        moveUp.setInterpolator(new AccelerateDecelerateInterpolator());
        AlphaAnimation disappear = new AlphaAnimation(1.0F, 0.0F);
        disappear.setDuration(600L);
        disappear.setStartOffset(600L);
        AnimationSet animationSet = new AnimationSet(false);
        animationSet.addAnimation(appear);
        animationSet.addAnimation(moveUp);
        animationSet.addAnimation(disappear);
        // Keeps the faded-out end state, so the image does not snap back into view between the two
        // runs.
        animationSet.setFillAfter(true);
        animationSet.setDuration(1500L);
        animationSet.setAnimationListener(this.animationListener);
        return animationSet;
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(LayoutIds.activity_rate_hint);
    }

    protected void onStart() {
        super.onStart();
        View view = this.findViewById(ViewIds.imageViewHint);
        view.startAnimation(this.createHintAnimation());
        // The app name fills the placeholder of the hint string; when the name lookup fails it is
        // an empty string.
        Toast.makeText(this, this.getString(StringIds.rate_star_hint, this.getAppName()), Toast.LENGTH_LONG).show();
    }

    protected void onStop() {
        super.onStop();
        this.finish();
    }

    /**
     * Reads this app's label from the package manager and returns an empty string when the package
     * can't be found.
     */
    public String getAppName() {
        PackageManager pm = this.getPackageManager();
        String appName = "";

        try {
            ApplicationInfo appInfo = pm.getPackageInfo(this.getPackageName(), 0).applicationInfo;
            appName = pm.getApplicationLabel(appInfo).toString();
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        return appName;
    }
}
