/*
 * Shows the launch splash as a dialog fragment. With splash ads enabled, it loads a remote
 * background and logo, times several handler messages from configured delays, and renders a native
 * ad into stubbed layouts. Otherwise it shows a clipped logo and messages the handler at once.
 * startTime and launchTime feed bucketed analytics events through formatElapsed. Exits run from
 * onClick or onStop into hideToTarget, which either fades the root view out or shrinks it toward a
 * point that MainActivity reports, while startCountdown drives the countdown bar that
 * AdWaitEndListener watches. The host context must be a MainActivity, since several paths cast it.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.core.graphics.drawable.RoundedBitmapDrawable;
import androidx.core.graphics.drawable.RoundedBitmapDrawableFactory;
import androidx.core.widget.ContentLoadingProgressBar;
import androidx.fragment.app.DialogFragment;

import app.ads.helper.AdPreloader;
import app.ads.helper.SplashAdHelper;

import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.MoPubNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

import java.util.HashMap;
import java.util.Map;

public class SplashFragment extends DialogFragment implements View.OnClickListener {
    private FrameLayout adContainer;
    LinearLayout adLayout;
    private ImageView coverView;
    private ImageView iconView;
    private AlertDialog updateDialog;
    private TextView adLabel;

    Context context;
    View rootView;
    ClipDrawable clipDrawable;
    ImageView logoView, closeView;
    ContentLoadingProgressBar loadingBar;
    TextView actionView;
    private ObjectAnimator progressAnimator;
    ProgressBar countdownBar;
    /**
     * Reset to false each time showAd binds an ad; if it is true when the fragment stops, onStop
     * dismisses the splash with a fade.
     */
    boolean adClicked = false;
    /**
     * Chooses the exit path in hideToTarget: true fades out, false shrinks toward a target. Set by
     * close clicks, by onStop after an ad click, and by playShowAnimation.
     */
    boolean dismissed = false;
    /**
     * startTime is stamped in onViewCreated and is the base for the close, show-ad and countdown
     * timings.
     */
    long startTime, adShownTime = 0;
    /**
     * Stamped in onCreateView and cleared to zero by hideToTarget after it logs the finish event,
     * so zero means that event was already sent.
     */
    private long launchTime;
    /**
     * Time of the last exit animation; hideToTarget ignores a repeat within 500 ms for the fade
     * and 1000 ms for the shrink.
     */
    private long lastAnimTime;
    int logoDelta;
    /**
     * Messages posted here, delayed or not, are handled by SplashHandler, which is given this
     * fragment.
     */
    final Handler handler = new Handler(new SplashHandler(this));
    NativeAdBase splashAd;
    /**
     * Read once in onCreate; it decides the branch taken in onCreateView, bindViews and
     * startCountdown.
     */
    private boolean adEnabled = false;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        // Every click cancels pending message 102, which onCreateView scheduled at the
        // show_close_at delay.
        handler.removeMessages(102);

        // Listeners are removed before cancel because cancel also reports the animation's end,
        // which would otherwise reach AdWaitEndListener.
        if (progressAnimator != null) {
            progressAnimator.removeAllListeners();
            progressAnimator.cancel();
        }

        // A click on the close icon or the countdown bar marks the splash dismissed and logs one
        // of two close events, depending on whether an ad is bound.
        if (v.getId() == R.id.countdown_progressbar || v.getId() == R.id.iv_close_splash) {
            if (splashAd == null) {
                Map<String, String> map = new HashMap<>(2, 1);
                map.put("millis", formatElapsed(System.currentTimeMillis() - startTime));
                AppUtils.trackEventWithParams(context, "app_splash_close_ad_empty", map);
            } else {
                Map<String, String> map = new HashMap<>(2, 1);
                map.put("millis", formatElapsed(System.currentTimeMillis() - startTime));
                AppUtils.trackEventWithParams(context, "app_splash_close_ad", map);
            }
            dismissed = true;
        }
        // Exits toward the centre point MainActivity reports; the cast requires the host to be
        // MainActivity.
        hideToTarget(((MainActivity) context).getCenterX(), ((MainActivity) context).getCenterY());
        countdownBar.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Decided before any view exists, so the whole life of this fragment follows one branch;
        // splash ads are preloaded at the same time.
        adEnabled = SplashAdHelper.shouldShowSplashAd(context);
        AdPreloader.preload(context, "splash");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        rootView = inflater.inflate(R.layout.fragment_splash, container, false);
        launchTime = System.currentTimeMillis();
        AppUtils.trackEvent(context, "app_splash_launch");

        // With ads on, the background comes from a configured url, falling back to bg_splash2.
        // Three messages are then timed from config, with 103 and 105 sharing the show_ad_at
        // delay.
        if (adEnabled) {
            String url = SplashAdHelper.getSplashString("bg_url");
            if (TextUtils.isEmpty(url)) {
                rootView.setBackgroundResource(R.drawable.bg_splash2);
            } else {
                ImageLoader.loadFromFragment(this, url, new SplashBackgroundCallback(this));
            }

            handler.sendEmptyMessageDelayed(103, SplashAdHelper.getSplashDelayMillis("show_ad_at"));
            handler.sendEmptyMessageDelayed(105, SplashAdHelper.getSplashDelayMillis("show_ad_at"));
            handler.sendEmptyMessageDelayed(102, SplashAdHelper.getSplashDelayMillis("show_close_at"));
        } else {
            rootView.setBackgroundResource(R.drawable.bg_splash);
        }
        return rootView;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The listener is detached before destruction; only the AdMob and MoPub wrappers are
        // explicitly destroyed here.
        if (splashAd != null) {
            splashAd.setListener(null);
            if (splashAd instanceof AdmobNativeAd) {
                ((AdmobNativeAd) splashAd).destroyAd(true);
            } else if (splashAd instanceof MoPubNativeAd) {
                ((MoPubNativeAd) splashAd).destroyAd();
            }
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // If the fragment stops after an ad click, the splash is marked dismissed so hideToTarget
        // takes the fade path, where the 0,0 target is not used.
        if (adClicked) {
            dismissed = true;
            hideToTarget(0, 0);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        startTime = System.currentTimeMillis();
        bindViews();
    }

    /**
     * Wires both close controls to onClick and sets up the logo in the mode that matches
     * adEnabled.
     */
    private void bindViews() {
        closeView = rootView.findViewById(R.id.iv_close_splash);
        closeView.setOnClickListener(this);
        countdownBar = rootView.findViewById(R.id.countdown_progressbar);
        countdownBar.setOnClickListener(this);
        adContainer = rootView.findViewById(R.id.layout_splash_ad_container);
        adLayout = rootView.findViewById(R.id.layout_splash_ad);
        adLabel = rootView.findViewById(R.id.tv_ad_label);

        logoView = rootView.findViewById(R.id.iv_logo);
        // Ad mode hides the logo until message 106 at the icon_show_at delay, and loads a remote
        // icon when one is configured. The logo is made seven times as wide as it is tall, at half
        // opacity.
        if (adEnabled) {
            logoView.setVisibility(View.INVISIBLE);
            handler.sendEmptyMessageDelayed(106, SplashAdHelper.getSplashDelayMillis("icon_show_at"));
            String url = SplashAdHelper.getSplashString("icon_url");
            if (TextUtils.isEmpty(url)) {
                logoView.setImageResource(R.drawable.logo_splash);
            } else {
                ImageLoader.loadFromFragment(this, url, new SplashLogoCallback(this));
            }
            ViewGroup.LayoutParams lp = logoView.getLayoutParams();
            lp.width = lp.height * 7;
            logoView.setLayoutParams(lp);
            logoView.setAlpha(0.5f);
        } else {
            logoView.setImageResource(R.drawable.clip_splash_logo);
            clipDrawable = (ClipDrawable) logoView.getDrawable();
            // ClipDrawable level 0 shows nothing, so the logo starts hidden; message 101 is sent
            // right away, and logoDelta is read from a dimension resource.
            clipDrawable.setLevel(0);
            logoDelta = (int) getResources().getDimension(R.dimen.splash_logo_delta);
            handler.sendEmptyMessage(101);

            // The clipped logo is ten times as wide as it is tall.
            ViewGroup.LayoutParams lp = logoView.getLayoutParams();
            lp.width = lp.height * 10;
            logoView.setLayoutParams(lp);
        }
    }

    /**
     * Only one countdown runs at a time: a call while the animator is running is ignored.
     */
    final void startCountdown() {
        if (progressAnimator != null && progressAnimator.isRunning()) {
            return;
        }

        countdownBar.setVisibility(View.VISIBLE);
        closeView.setVisibility(View.VISIBLE);
        // Without ads the countdown lasts 3000 ms. With ads it is the configured total minus the
        // time since startTime, clamped at zero; for example, a total of 5000 ms with 1800 ms
        // elapsed gives 3200 ms.
        long countdownTime = 3000;
        if (adEnabled) {
            countdownTime = SplashAdHelper.getSplashDelayMillis("total_seconds") - (System.currentTimeMillis() - startTime);
        }
        if (countdownTime <= 0) {
            countdownTime = 0;
        }
        // Animates progress from its current value up to the bar's max; AdWaitEndListener is
        // notified when the animation ends.
        progressAnimator = ObjectAnimator.ofInt(countdownBar, "progress", countdownBar.getMax()).setDuration(countdownTime);
        progressAnimator.start();
        progressAnimator.addListener(new AdWaitEndListener(this));
    }

    /**
     * Reverses the shrink done by hideToTarget: scales up from zero, restores alpha and slides the
     * translation back to zero after 100 ms, then rebinds any ad already held. Returns at once if
     * no view was created.
     */
    public void playShowAnimation() {
        if (rootView == null) return;
        dismissed = true;
        rootView.setVisibility(View.VISIBLE);
        ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 0f, 1f);
        ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 0f, 1f);
        scaleX.setDuration(320);
        scaleY.setDuration(320);

        ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, View.ALPHA, 0.7f, 1f);
        alpha.setDuration(320);

        float startX = rootView.getTranslationX();
        ObjectAnimator translationX = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, startX, 0f);
        float startY = rootView.getTranslationY();
        ObjectAnimator translationY = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, startY, 0f);
        translationX.setDuration(220);
        translationY.setDuration(220);
        translationX.setStartDelay(100);
        translationY.setStartDelay(100);

        AnimatorSet set = new AnimatorSet();
        set.playTogether(scaleX, scaleY, alpha, translationX, translationY);
        set.start();

        if (splashAd != null) showAd(splashAd);
    }

    public boolean isDismissed() {
        return dismissed;
    }

    void showAd(NativeAdBase ad) {
        // The previous ad is unregistered from its views before the new one is bound.
        if (splashAd != null) splashAd.unregisterView();

        // Ads with neither a cover bitmap nor a cover url use the small layout; all others use the
        // large one.
        int resId = (ad.coverBitmap == null && TextUtils.isEmpty(ad.coverUrl)) ? R.id.layout_splash_ad_small : R.id.layout_splash_ad_large;
        ViewStub stub = rootView.findViewById(resId);
        // An inflated ViewStub leaves the hierarchy, so on a later call findViewById returns null
        // and the views inflated earlier are reused.
        if (stub != null) stub.inflate();
        coverView = rootView.findViewById(R.id.iv_splash_ad_cover);
        iconView = rootView.findViewById(R.id.iv_splash_ad_icon);
        FrameLayout choiceContainer = rootView.findViewById(R.id.choice_splash_fb);
        TextView titleView = rootView.findViewById(R.id.tv_splash_ad_title);
        TextView descView = rootView.findViewById(R.id.tv_splash_ad_desc);
        actionView = rootView.findViewById(R.id.tv_splash_ad_action);
        loadingBar = rootView.findViewById(R.id.loading_redirect_splash);

        // The AdMob branch below clears the container, so adLayout is put back if it was removed.
        if (adContainer.indexOfChild(adLayout) == -1) {
            adContainer.removeAllViews();
            adContainer.addView(adLayout);
        }

        // The tag records that the fade-in has run, so only the first bound ad fades in.
        if (adLayout.getTag() == null) {
            adLayout.setTag(0);
            ObjectAnimator animator = ObjectAnimator.ofFloat(adLayout, View.ALPHA, 0f, 1f);
            animator.setDuration(200);
            animator.start();
        }
        adContainer.setVisibility(View.VISIBLE);

        adClicked = false;
        ad.setListener(new SplashAdClickListener(this, ad));
        adLabel.setVisibility(View.VISIBLE);

        // AdMob ads replace the container content with their own layout and their own action and
        // progress views, then return before the generic binding below.
        if (ad instanceof AdmobNativeAd) {
            adContainer.removeAllViews();
            ((AdmobNativeAd) ad).inflateAd(adContainer, R.layout.layout_splash_admob_ad);
            actionView = rootView.findViewById(R.id.ad_call_to_action);
            loadingBar = rootView.findViewById(R.id.progressForwarding);
            adContainer.setPadding(0, AppUtils.dpToPx(context, 24), 0, 0);
            splashAd = ad;

            // The show event is logged only while launchTime is nonzero, that is, before
            // hideToTarget has logged the finish event.
            if (launchTime != 0) {
                Map<String, String> map = new HashMap<>(2, 1);
                map.put("millis", formatElapsed(System.currentTimeMillis() - startTime));
                AppUtils.trackEventWithParams(context, "app_splash_show_ad", map);
            }
            return;
        }

        adLayout.setVisibility(View.VISIBLE);
        iconView.setVisibility(View.VISIBLE);
        loadingBar.setVisibility(View.INVISIBLE);
        actionView.setVisibility(View.VISIBLE);

        titleView.setText(ad.title);
        descView.setText(ad.body);
        actionView.setText(ad.callToAction);
        if (ad.iconBitmap != null && !ad.iconBitmap.isRecycled()) {
            // Without a cover, the icon is the main image and is drawn circular; with a cover, it
            // is drawn as is on a transparent background.
            if (TextUtils.isEmpty(ad.coverUrl)) {
                iconView.setImageDrawable(createRoundedDrawable(ad.iconBitmap));
            } else {
                iconView.setImageBitmap(ad.iconBitmap);
                iconView.setBackgroundColor(Color.TRANSPARENT);
            }
        } else {
            if (TextUtils.isEmpty(ad.iconUrl)) {
                iconView.setImageResource(R.drawable.ic_ad_icon_default);
                iconView.setBackgroundColor(Color.TRANSPARENT);
            } else {
                // For an icon that loads later, the callback does nothing unless this ad is still
                // the one bound, so a replaced ad cannot overwrite the views.
                ad.setIconListener((advertBase, bitmap) -> {
                    if (splashAd == null || splashAd != advertBase) return;
                    if (TextUtils.isEmpty(ad.coverUrl)) {
                        iconView.setImageDrawable(createRoundedDrawable(ad.iconBitmap));
                    } else {
                        iconView.setImageBitmap(ad.iconBitmap);
                        iconView.setBackgroundColor(Color.TRANSPARENT);
                    }
                });
            }
        }
        if (coverView != null) {
            coverView.setVisibility(View.VISIBLE);
            if (ad.coverBitmap != null && !ad.coverBitmap.isRecycled()) {
                coverView.setImageBitmap(ad.coverBitmap);
            } else {
                if (TextUtils.isEmpty(ad.coverUrl)) {
                    coverView.setImageResource(R.drawable.native_ad_default_image);
                } else {
                    // A placeholder shows while the cover loads, with the same identity check as
                    // the icon callback.
                    coverView.setImageResource(R.drawable.native_ad_load_image);
                    ad.setCoverListener((nativeAdBase, bitmap) -> {
                        if (splashAd == null || splashAd != nativeAdBase) return;
                        coverView.setImageBitmap(bitmap);
                    });
                }
            }
        }
        // Facebook ads register only the action view; other networks register the whole ad layout.
        if (ad instanceof FacebookNativeAdLoader) {
            ad.registerView(actionView);
        } else {
            ad.registerView(adLayout);
        }
        // The choices container is cleared on each binding. Facebook ads then add an
        // AdChoicesView, and MoPub ads add their privacy icon.
        if (choiceContainer != null) {
            choiceContainer.removeAllViews();
        }
        if (choiceContainer != null && ad instanceof FacebookNativeAdLoader) {
            NativeAd nativeAd = ((FacebookNativeAdLoader)ad).getNativeAd();
            if (nativeAd != null) {
                choiceContainer.addView(new AdChoicesView(context, nativeAd, true));
            }
        } else if (choiceContainer != null && ad instanceof MoPubNativeAd) {
            ((MoPubNativeAd)ad).addPrivacyIcon(choiceContainer);
        }
        splashAd = ad;

        // The shown ad type is stored in prefs unless it is one of the two listed types.
        if (!"native_fb".equals(splashAd.getAdType()) && !"native_advanced_admob".equals(splashAd.getAdType())) {
            PrefsHelper.putString(context, "native_platform_shown", splashAd.getAdType());
        }

        Map<String, String> map = new HashMap<>(2, 1);
        map.put("millis", formatElapsed(System.currentTimeMillis() - startTime));
        AppUtils.trackEventWithParams(context, "app_splash_show_ad", map);
    }

    /**
     * Used for icons shown without a cover, so they render as circles.
     */
    private Drawable createRoundedDrawable(Bitmap bitmap) {
        RoundedBitmapDrawable dr = RoundedBitmapDrawableFactory.create(getResources(), bitmap);
        dr.setCircular(true);
        return dr;
    }

    /**
     * Logs the finish event once and posts message 104 after 480 ms on every call. It then
     * animates the exit: a 240 ms fade when dismissed, otherwise a shrink whose scale and
     * translation carry the view's centre to (dx, dy).
     */
    public void hideToTarget(float dx, float dy) {
        if (launchTime != 0) {
            Map<String, String> map = new HashMap<>(2, 1);
            map.put("millis", formatElapsed(System.currentTimeMillis() - launchTime));
            AppUtils.trackEventWithParams(context, "app_splash_finished", map);
            launchTime = 0;
        }

        handler.sendEmptyMessageDelayed(104, 480);

        // A dismissed call within 500 ms of the last animation falls through to the shrink branch.
        // That branch removes message 103 and is itself limited to one run per 1000 ms.
        if (dismissed && rootView != null && System.currentTimeMillis() - lastAnimTime > 500) {
            lastAnimTime = System.currentTimeMillis();
            ((MainActivity) context).supportInvalidateOptionsMenu();

            rootView.animate().alpha(0).setDuration(240);

            ObjectAnimator animator = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0f).setDuration(240);
            animator.addListener(new HomeTransitionEndListener(this));
            animator.start();
        } else {
            handler.removeMessages(103);
            if (rootView != null && System.currentTimeMillis() - lastAnimTime > 1000) {
                lastAnimTime = System.currentTimeMillis();
                ObjectAnimator scaleX = ObjectAnimator.ofFloat(rootView, View.SCALE_X, 1f, 0f);
                ObjectAnimator scaleY = ObjectAnimator.ofFloat(rootView, View.SCALE_Y, 1f, 0f);
                scaleX.setDuration(320);
                scaleY.setDuration(320);

                // Translation is relative to the view's own position and scaling pivots on its
                // centre by default, so half the size is subtracted; for example, a width of 1080
                // and a target x of 900 give a shift of 360.
                dx -= rootView.getWidth() / 2f;
                ObjectAnimator translationX = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_X, 0, dx);
                dy -= rootView.getHeight() / 2f;
                ObjectAnimator translationY = ObjectAnimator.ofFloat(rootView, View.TRANSLATION_Y, 0, dy);
                translationX.setDuration(220);
                translationY.setDuration(220);
                translationX.setStartDelay(100);
                translationY.setStartDelay(100);

                ObjectAnimator alpha = ObjectAnimator.ofFloat(rootView, View.ALPHA, 1f, 0.7f);
                alpha.setDuration(320);

                AnimatorSet set = new AnimatorSet();
                set.addListener(new ShrinkToTargetEndListener(this));
                set.playTogether(scaleX, scaleY, alpha, translationX, translationY);
                set.start();

                ((MainActivity) context).supportInvalidateOptionsMenu();
            }
        }
    }

    /**
     * Does nothing for an empty message. Otherwise it shows an update dialog whose close button
     * dismisses it and whose confirm button opens the store listing for this app's package, then
     * dismisses.
     */
    void showUpdateDialog(String msg) {
        if (TextUtils.isEmpty(msg)) return;

        View view = LayoutInflater.from(context).inflate(R.layout.layout_update_dialog, null);
        ((TextView) view.findViewById(R.id.tv_update_desc)).setText(msg);
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setView(view);
        updateDialog = builder.create();

        view.findViewById(R.id.iv_close_update).setOnClickListener(v -> {
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_update_sure).setOnClickListener(v -> {
            AppUtils.openStoreListing(context, context.getPackageName());
            if (updateDialog != null && updateDialog.isShowing()) {
                updateDialog.dismiss();
            }
        });

        if (updateDialog != null && !updateDialog.isShowing()) {
            updateDialog.show();
        }
    }

    // Buckets an elapsed time in milliseconds into half-second ranges for analytics.
    String formatElapsed(long elapsed) {
        // Lower bounds are inclusive, so 1499 gives 1~1.5s and 1500 gives 1.5~2s; negative values
        // give -1, and 10000 or more gives >10s.
        if (elapsed < 0) {
            return "-1";
        } else if (elapsed < 500) {
            return "0~0.5s";
        } else if (elapsed < 1000) {
            return "0.5~1s";
        } else if (elapsed < 1500) {
            return "1~1.5s";
        } else if (elapsed < 2000) {
            return "1.5~2s";
        } else if (elapsed < 2500) {
            return "2~2.5s";
        } else if (elapsed < 3000) {
            return "2.5~3s";
        } else if (elapsed < 3500) {
            return "3~3.5s";
        } else if (elapsed < 4000) {
            return "3.5~4s";
        } else if (elapsed < 4500) {
            return "4~4.5s";
        } else if (elapsed < 5000) {
            return "4.5~5s";
        } else if (elapsed < 5500) {
            return "5~5.5s";
        } else if (elapsed < 6000) {
            return "5.5~6s";
        } else if (elapsed < 6500) {
            return "6~6.5s";
        } else if (elapsed < 7000) {
            return "6.5~7s";
        } else if (elapsed < 7500) {
            return "7~7.5s";
        } else if (elapsed < 8000) {
            return "7.5~8s";
        } else if (elapsed < 8500) {
            return "8~8.5s";
        } else if (elapsed < 9000) {
            return "8.5~9s";
        } else if (elapsed < 9500) {
            return "9~9.5s";
        } else if (elapsed < 10000) {
            return "9.5~10s";
        } else {
            return ">10s";
        }
    }
}
