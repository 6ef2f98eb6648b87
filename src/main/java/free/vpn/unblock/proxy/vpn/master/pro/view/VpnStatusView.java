/*
 * Custom ConstraintLayout that shows the VPN connection state. It inflates view_vpn_status into
 * itself, binds its children, and switches between connecting, connected, disconnected and failed
 * looks when handleMessageCode or the public show methods are called. Timed and repeated work goes
 * through a Handler whose StatusMessageCallback reads this view's package-private fields: it hides
 * the connected tip, polls for the connected native ad until showNativeAd can place it, and shows
 * full-screen ads. A failure counter is reset on connect and handed to the failure dialogs. The
 * context is cast to MainActivity and Activity, so the view must be hosted in a MainActivity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewStub;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.ads.helper.ConnectStateManager;
import app.ads.helper.AdPreloader;
import app.ads.helper.FailedPromotionHelper;
import app.ads.helper.FailedDialogHelper;
import app.vpn.util.ViewAnimUtil;
import app.vpn.util.AppUtils;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.AdmobInterstitialAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.FailedPromotionDialogFragment;

import java.util.List;

import org.json.JSONObject;

public class VpnStatusView extends ConstraintLayout {
    /**
     * Bound to the looper of the thread that constructs the view, so message callbacks run on that
     * thread and may touch views when it is the UI thread.
     */
    final Handler handler = new Handler(new StatusMessageCallback(this));
    /**
     * One listener instance is shared by the five clickable views wired in bindViews.
     */
    private final View.OnClickListener clickListener = new VpnStatusClickListener(this);
    final Context context;
    private TextView serverLocationTv;
    private RotatingImageView earthIv;
    private ImageView earthPendantIv;
    private ImageView shadowIv;
    /**
     * Must be set through setOnDisconnectAd before onDisconnected runs, because that method calls
     * it without a null check.
     */
    private OnDisconnectAdListener disconnectAdListener;
    private ImageView topHelmetIv;
    private ImageView leftHelmetIv;
    private ImageView rightHelmetIv;
    private ImageView connectIv;
    ImageView eyeIv;
    ProgressBar connectingProgress;
    private OnViewChangeListener viewChangeListener;
    /**
     * Hidden by handler message 101, which showConnected schedules 4 seconds after a fresh
     * connect.
     */
    ImageView connectedTipsTv;
    /**
     * Replaced by startProgressAnimation and by showConnected; showDisconnected strips its
     * listeners.
     */
    Animator progressAnimator;
    LinearLayout connectedTipsLayout;
    /**
     * Reset to 0 in showConnected and passed unchanged to the failure dialog helpers.
     */
    int failedTimes = 0;
    final AnimatorListenerAdapter animatorListener = new ConnectFailListener(this);
    private FailedDialogHelper.FailedDialogCallback failedDialogCallback;
    /**
     * Created on the first showNativeAd and reused afterwards; it stays null until then, which
     * refreshNativeAd checks.
     */
    private NativeAdView nativeAdView;
    private TextView vipBuyEntranceTv;
    private FrameLayout connectedAdLayout;
    /**
     * Posted 1200 ms into the connected reveal and removed by showDisconnected(true), so a
     * disconnect before then cancels it.
     */
    private final Runnable hideRunnable = new DelayedViewRunnable(this);

    public VpnStatusView(Context context) {
        this(context, null);
    }

    public VpnStatusView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VpnStatusView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Stored before initView, which inflates the layout and reads resources through it.
        this.context = context;
        this.initView();
    }

    /**
     * Fills the progress bar from 0 to 40% of its maximum over 600 ms, speeding up as it goes. For
     * a maximum of 100 the bar stops at 40 until showConnected carries it on to 100.
     */
    private void startProgressAnimation() {
        this.connectingProgress.setVisibility(View.VISIBLE);
        this.progressAnimator = ObjectAnimator.ofInt(this.connectingProgress, "progress", 0, (int)(this.connectingProgress.getMax() * 0.4));
        this.progressAnimator.setInterpolator(new AccelerateInterpolator());
        this.progressAnimator.setDuration(600L);
        this.progressAnimator.addListener(new ProgressAnimListener(this));
        this.connectingProgress.setProgress(0);
        this.progressAnimator.start();
    }

    /**
     * Connecting look: the connect button is dimmed to half opacity and the pendant wobbles, and
     * the progress bar appears one second later.
     */
    private void showConnecting() {
        // connectedTipsLayout may be null, so it is checked before it is hidden.
        if (this.connectedTipsLayout != null && this.connectedTipsLayout.isShown()) {
            this.connectedTipsLayout.setVisibility(View.GONE);
        }

        this.connectIv.setAlpha(0.5F);
        this.connectIv.setImageResource(R.drawable.ic_btn_connected);
        ViewAnimUtil.playWobble(this.earthPendantIv);
        this.handler.postDelayed(this::startProgressAnimation, 1000L);
    }

    private void showServerInvalidTip() {
        ToastHelper.getInstance().show(this.context, R.string.error_tips_server_invalid);
    }

    /**
     * Chooses the failure UI. VIP users always get the plain failed dialog. Other users get the
     * promotion ad and dialog when FailedPromotionHelper allows it for this failure count, and the
     * plain dialog otherwise. In every case the change listener is told and the view drops to the
     * disconnected look with helmets hidden at once.
     */
    final void showConnectFailPromotion() {
        if (ServerCache.userInfo != null && ServerCache.userInfo.isVip()) {
            FailedDialogHelper.showFailedDialog(this.context, this.failedTimes, this.failedDialogCallback);
        } else if (FailedPromotionHelper.shouldShowPromotion(this.context, this.failedTimes)) {
            // The failed_promotion ad is shown only if one is available; the dialog below is added
            // either way.
            BaseAd ad = AdManager.getAd(this.context, "failed_promotion");
            if (ad != null) {
                ad.show();
            }

            // An existing fragment with this tag is reused, and the isAdded check below keeps it
            // from being added twice.
            FailedPromotionDialogFragment fragment = (FailedPromotionDialogFragment)((MainActivity)this.context).getSupportFragmentManager().findFragmentByTag("fragment_failed_promotion");
            if (fragment == null) {
                fragment = new FailedPromotionDialogFragment();
            }

            // Retry starts a new connection through MainActivity and logs the tap.
            fragment.setListener(() -> {
                ((MainActivity)this.context).startVpnConnection();
                AppUtils.logEvent(this.context, "vpn_6_connect_fail_popup_retry");
            });
            if (!((MainActivity)this.context).isDestroyed && !fragment.isAdded()) {
                FragmentTransaction fragmentTransaction = ((MainActivity)this.context).getSupportFragmentManager().beginTransaction();
                fragmentTransaction.add(fragment, "fragment_failed_promotion");
                // commitAllowingStateLoss lets the dialog be added even after the activity has
                // saved its state.
                fragmentTransaction.commitAllowingStateLoss();
            }

            AppUtils.logEvent(this.context, "vpn_6_connect_fail_popup_show");
        } else {
            FailedDialogHelper.showFailedDialog(this.context, this.failedTimes, this.failedDialogCallback);
        }

        if (this.viewChangeListener != null) {
            this.viewChangeListener.onViewChanged();
        }

        // false hides helmets and eye immediately instead of sliding them in.
        this.showDisconnected(false);
    }

    private void showServerErrorTip() {
        ToastHelper.getInstance().show(this.context, R.string.error_tips_server_invalid);
    }

    /**
     * VIP users lose the buy entrance. Others get its text and background colour from the
     * subscription_config.json object given by FirebaseConfigManager, with built-in fallbacks.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        AppUtils.logEvent(this.context, "vip_home_try_show");
        if (ServerCache.isVip()) {
            this.findViewById(R.id.buy_vip_entrance_layout).setVisibility(View.GONE);
        } else {
            JSONObject json = FirebaseConfigManager.getJsonObjectWithFallback("subscription_config.json");
            // With no config only the text is set, and the entrance keeps the background from its
            // layout.
            if (json == null) {
                this.vipBuyEntranceTv.setText(this.getResources().getString(R.string.txt_connected_vip_entrance));
                return;
            }

            // optString returns an empty string for a missing key, so the emptiness check covers
            // both absent and blank values.
            String buttonText = json.optString("main_page_button_text");
            if (TextUtils.isEmpty(buttonText)) {
                buttonText = this.context.getString(R.string.txt_connected_vip_entrance);
            }

            this.vipBuyEntranceTv.setText(buttonText);
            int defaultButtonBackground = ContextCompat.getColor(this.context, R.color.colorAction);
            String buttonBackground = json.optString("main_page_button_background");
            // A non-empty value must be a colour string that Color.parseColor accepts, such as
            // #RRGGBB or #AARRGGBB.
            if (!TextUtils.isEmpty(buttonBackground)) {
                defaultButtonBackground = Color.parseColor(buttonBackground);
            }

            this.findViewById(R.id.buy_vip_entrance_layout).setBackgroundColor(defaultButtonBackground);
        }

    }

    public void setOnDisconnectAd(OnDisconnectAdListener disconnectAdListener) {
        this.disconnectAdListener = disconnectAdListener;
    }

    public void setOnViewChangeListener(OnViewChangeListener viewChangeListener) {
        this.viewChangeListener = viewChangeListener;
    }

    private void bindViews(View view) {
        this.serverLocationTv = view.findViewById(R.id.server_location_tv);
        this.earthIv = view.findViewById(R.id.earth_iv);
        this.earthPendantIv = view.findViewById(R.id.earth_pendant_iv);
        this.shadowIv = view.findViewById(R.id.shadow_iv);
        this.topHelmetIv = view.findViewById(R.id.top_helmet_iv);
        this.leftHelmetIv = view.findViewById(R.id.left_helmet_iv);
        this.rightHelmetIv = view.findViewById(R.id.right_helmet_iv);
        this.connectIv = view.findViewById(R.id.connect_iv);
        this.eyeIv = view.findViewById(R.id.eye_iv);
        this.connectingProgress = view.findViewById(R.id.connecting_progress);
        this.connectedTipsTv = view.findViewById(R.id.connected_tips_tv);
        this.connectedAdLayout = view.findViewById(R.id.connected_ad_layout);
        this.vipBuyEntranceTv = view.findViewById(R.id.tv_vip_buy_entrance);
        this.serverLocationTv.setOnClickListener(this.clickListener);
        this.earthIv.setOnClickListener(this.clickListener);
        this.connectIv.setOnClickListener(this.clickListener);
        this.vipBuyEntranceTv.setOnClickListener(this.clickListener);
        this.findViewById(R.id.buy_vip_entrance_layout).setOnClickListener(this.clickListener);
        // The privacy-policy notice is inflated only on the first visit to the main page.
        if (ConnectStateManager.getInstance(this.context).isFirstMainPageVisit()) {
            this.initPrivacyPolicy();
        }

    }

    private void startHelmetAnimations() {
        // Passing true makes all three helmet slides use the set's shared interpolator.
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(ViewAnimUtil.slideAnimation(11, 22, this.leftHelmetIv));
        animationSet.addAnimation(ViewAnimUtil.slideAnimation(12, 22, this.rightHelmetIv));
        animationSet.addAnimation(ViewAnimUtil.slideAnimation(13, 22, this.topHelmetIv));
        animationSet.start();
    }

    /**
     * Makes sure a vpn_disconnected ad is cached or being loaded, then hands off to the disconnect
     * listener.
     */
    final void onDisconnected() {
        if (AdManager.getAd(this.context, "vpn_disconnected") == null) {
            AdPreloader.preload(this.context, "vpn_disconnected");
        }

        this.disconnectAdListener.onDisconnectAd();
    }

    /**
     * INVISIBLE rather than GONE keeps each view's space, so constrained siblings do not move
     * while the native ad is shown.
     */
    private void hideHelmetsAndEye() {
        this.earthIv.setVisibility(View.INVISIBLE);
        this.leftHelmetIv.setVisibility(View.INVISIBLE);
        this.rightHelmetIv.setVisibility(View.INVISIBLE);
        this.topHelmetIv.setVisibility(View.INVISIBLE);
        this.eyeIv.setVisibility(View.INVISIBLE);
    }

    @SuppressLint("SetTextI18n")
    private void initView() {
        // With attachToRoot true the layout's children are added to this view, so later
        // findViewById calls on this view also find them.
        View root = LayoutInflater.from(this.context).inflate(R.layout.view_vpn_status, this, true);
        this.bindViews(root);
        // Created after bindViews and used by showConnectFailPromotion.
        this.failedDialogCallback = new FailedDialogActions(this);
        this.serverLocationTv.setText(this.context.getString(R.string.optimal_location));
        // Helmet art follows the VIP state at construction time; setHelmetVip updates it later.
        this.setHelmetVip(ServerCache.isVip());
    }

    private void initPrivacyPolicy() {
        ViewStub stubMainPage = this.findViewById(R.id.stub_main_page_policy);
        // ViewStub.inflate replaces the stub in the hierarchy, so a later call finds null and does
        // nothing.
        if (stubMainPage != null) {
            stubMainPage.inflate();
            String tips = this.context.getString(R.string.privacy_policy_main_page);
            String checkedStr = this.context.getString(R.string.privacy_policy);
            // The link text must occur inside the notice, otherwise start is -1 and setSpan
            // rejects the range. For a notice "See Privacy Policy" and link "Privacy Policy",
            // start is 4 and end is 18.
            int start = tips.indexOf(checkedStr);
            int end = start + checkedStr.length();
            SpannableString spannableString = new SpannableString(tips);
            spannableString.setSpan(new PrivacyPolicySpan(this), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            spannableString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(this.context, R.color.colorCancelTips)), start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            TextView tvPolicy = this.findViewById(R.id.policy_tv);
            // LinkMovementMethod is what routes taps on the text to the clickable spans inside it.
            tvPolicy.setMovementMethod(LinkMovementMethod.getInstance());
            tvPolicy.setText(spannableString);
            DisplayMetrics metric = new DisplayMetrics();
            ((Activity)this.context).getWindowManager().getDefaultDisplay().getMetrics(metric);
            // On screens denser than 2.9 (for example density 3.0), the connect button and notice
            // get a vertical bias of 0, which moves them to the top of their constrained range. At
            // 2.625 the layout is left as it is.
            if (metric.density > 2.9) {
                ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams)this.connectIv.getLayoutParams();
                layoutParams.verticalBias = 0.0F;
                this.connectIv.setLayoutParams(layoutParams);
                ConstraintLayout.LayoutParams layoutLp = (ConstraintLayout.LayoutParams)tvPolicy.getLayoutParams();
                layoutLp.verticalBias = 0.0F;
                tvPolicy.setLayoutParams(layoutLp);
            }
        }

    }

    /**
     * Picks a full-screen ad for the connected moment in this order: a loaded AdmobInterstitialAd
     * at the head of vpn_connected_full, then one at the head of vpn_connected_full2, then
     * whatever getAd returns for vpn_connected_full, then for vpn_connected_full2. Native ads open
     * FullNativeAdActivity under their group key; other ads show themselves.
     */
    final void showConnectedFullAd() {
        List fullFirstAds = AdManager.getAds("vpn_connected_full");
        BaseAd adFull = null;
        if (fullFirstAds != null && !fullFirstAds.isEmpty()) {
            // Only the first ad of each list is looked at.
            BaseAd ad = (BaseAd)fullFirstAds.get(0);
            if (ad instanceof AdmobInterstitialAd && ad.isLoaded()) {
                adFull = ad;
            }
        }

        if (adFull == null) {
            List fullSecondAds = AdManager.getAds("vpn_connected_full2");
            if (fullSecondAds != null && !fullSecondAds.isEmpty()) {
                BaseAd ad = (BaseAd)fullSecondAds.get(0);
                if (ad instanceof AdmobInterstitialAd && ad.isLoaded()) {
                    adFull = ad;
                }
            }
        }

        if (adFull == null) {
            adFull = AdManager.getAd(this.context, "vpn_connected_full");
        }

        if (adFull == null) {
            adFull = AdManager.getAd(this.context, "vpn_connected_full2");
        }

        if (adFull != null) {
            if (adFull instanceof NativeAdBase) {
                FullNativeAdActivity.startPage(this.context, adFull.getGroupKey());
            } else {
                adFull.show();
            }
        } else {
            // With no ad, message 105 takes over and retries every 320 ms while the app is in the
            // foreground.
            this.handler.sendEmptyMessage(105);
        }

    }

    /**
     * Helmets slide back after a connect. The listener sits on the top helmet's animation only, so
     * its callbacks follow that one slide.
     */
    private void playHelmetReturnAnimation() {
        AnimationSet animationSet = new AnimationSet(true);
        animationSet.addAnimation(ViewAnimUtil.slideAnimation(12, 21, this.leftHelmetIv));
        animationSet.addAnimation(ViewAnimUtil.slideAnimation(11, 21, this.rightHelmetIv));
        Animation animation = ViewAnimUtil.slideAnimation(14, 21, this.topHelmetIv);
        animationSet.addAnimation(animation);
        animation.setAnimationListener(new ConnectAnimListener(this));
        animationSet.start();
    }

    /**
     * Does nothing until showNativeAd has created the ad view.
     */
    public void refreshNativeAd() {
        if (this.nativeAdView != null) {
            this.nativeAdView.refresh();
        }
    }

    /**
     * Shows the generic location icon and "optimal location" text when an auto type is chosen or
     * no country name is set. Only a named country with no auto type gets its flag and name. For
     * example, an empty auto type with a country name set shows that country's flag and name.
     */
    public void updateLocationText() {
        String location = this.context.getString(R.string.optimal_location);
        if (!TextUtils.isEmpty(AppFlags.selectedAutoType) || TextUtils.isEmpty(AppFlags.selectedCountryName)) {
            this.serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_location, 0, 0, 0);
        } else {
            this.serverLocationTv.setCompoundDrawablesWithIntrinsicBounds(AppUtils.getFlagDrawable(this.context, AppFlags.selectedCountryCode), null, null, null);
            location = AppFlags.selectedCountryName;
        }

        this.serverLocationTv.setText(location);
    }

    public void requestNativeAd() {
        // Starts polling: message 102 checks for a ready native ad and, while the app is in the
        // foreground, repeats every 300 ms until one is found or showDisconnected removes it.
        this.handler.sendEmptyMessage(102);
    }

    /**
     * With alreadyConnected true the connected look is applied at once without animation.
     * Otherwise the method finishes the progress bar, schedules the tip hide and, 600 ms later,
     * plays the reveal.
     */
    public void showConnected(boolean alreadyConnected) {
        this.updateLocationText();
        this.failedTimes = 0;
        if (alreadyConnected) {
            // Helmets and eye stay hidden while the native ad view is on screen, matching what
            // showNativeAd left.
            if (this.nativeAdView != null && this.nativeAdView.isShown()) {
                this.leftHelmetIv.setVisibility(View.INVISIBLE);
                this.rightHelmetIv.setVisibility(View.INVISIBLE);
                this.topHelmetIv.setVisibility(View.INVISIBLE);
                this.eyeIv.setVisibility(View.INVISIBLE);
            } else {
                this.leftHelmetIv.setVisibility(View.VISIBLE);
                this.rightHelmetIv.setVisibility(View.VISIBLE);
                this.topHelmetIv.setVisibility(View.VISIBLE);
                this.eyeIv.setVisibility(View.VISIBLE);
            }

            this.earthPendantIv.setVisibility(View.INVISIBLE);
            this.shadowIv.setVisibility(View.INVISIBLE);
            this.connectIv.setAlpha(1.0F);
            this.connectIv.setImageResource(R.drawable.ic_btn_connected);
        } else {
            this.handler.sendEmptyMessageDelayed(101, 4000L);
            if (this.progressAnimator != null) {
                this.progressAnimator.cancel();
                this.progressAnimator.removeAllListeners();
                // Continues from where the 40% run stopped: at 40 of 100 it animates from 40 to
                // 100 in 480 ms, with no listener attached.
                this.progressAnimator = ObjectAnimator.ofInt(this.connectingProgress, "progress", this.connectingProgress.getProgress(), this.connectingProgress.getMax());
                this.progressAnimator.setDuration(480L);
                this.progressAnimator.start();
            }

            // The 600 ms delay is longer than the 480 ms fill, so the bar reaches its maximum
            // before it is hidden.
            this.handler.postDelayed(() -> {
                this.connectingProgress.setVisibility(View.INVISIBLE);
                this.connectIv.setAlpha(1.0F);
                this.connectIv.setImageResource(R.drawable.ic_btn_connected);
                ViewAnimUtil.fadeIn(this.shadowIv);
                this.handler.postDelayed(this.hideRunnable, 1200L);
                this.playHelmetReturnAnimation();
                ViewAnimUtil.fadeIn(this.earthPendantIv, 1200L);
                // Requests the vpn_disconnected ad ahead of a later disconnect.
                AdPreloader.preload(this.context, "vpn_disconnected");
            }, 600L);
        }

    }

    /**
     * Only the left and right helmets and the eye change; the top helmet keeps its image from the
     * layout.
     */
    public void setHelmetVip(boolean isVip) {
        if (isVip) {
            this.leftHelmetIv.setImageResource(R.drawable.bg_helmet_left_vip);
            this.rightHelmetIv.setImageResource(R.drawable.bg_helmet_right_vip);
            this.eyeIv.setImageResource(R.drawable.bg_eye_vip);
        } else {
            this.leftHelmetIv.setImageResource(R.drawable.bg_helmet_left_normal);
            this.rightHelmetIv.setImageResource(R.drawable.bg_helmet_right_normal);
            this.eyeIv.setImageResource(R.drawable.bg_eye_normal);
        }

    }

    /**
     * Maps connection-state codes from the caller to UI changes. These codes are separate from the
     * Handler's: here 101 means disconnected, 102 connecting, 103 connected and 104 failed, while
     * 105 and 106 both show the same invalid-server toast. Any other value is ignored.
     */
    public void handleMessageCode(int msgWhat) {
        if (msgWhat == 101) {
            this.showDisconnected(true);
        } else if (msgWhat == 102) {
            this.showConnecting();
        } else if (msgWhat == 103) {
            this.showConnected(false);
        } else if (msgWhat == 105) {
            this.showServerInvalidTip();
        } else if (msgWhat == 104) {
            this.showConnectFailPromotion();
        } else if (msgWhat == 106) {
            this.showServerErrorTip();
        }
    }

    /**
     * Removes the connected ad area and brings the earth back.
     */
    public void hideConnectedAd() {
        this.connectedAdLayout.setVisibility(View.GONE);
        this.earthIv.setVisibility(View.VISIBLE);
    }

    /**
     * true plays the return-to-idle animation, in which shadow and eye fade in and the helmets
     * slide, and cancels the pending hideRunnable. false just hides helmets and eye. Both paths
     * stop the pendant, hide the progress bar and end native-ad polling.
     */
    public void showDisconnected(boolean fromDisconnected) {
        if (this.progressAnimator != null) {
            // The animator is not cancelled, only stripped of its listeners, so a run still in
            // progress no longer reports its end.
            this.progressAnimator.removeAllListeners();
        }

        this.connectIv.setAlpha(1.0F);
        this.connectIv.setImageResource(R.drawable.ic_btn_unconnected);
        if (fromDisconnected) {
            ViewAnimUtil.fadeIn(this.shadowIv);
            this.handler.removeCallbacks(this.hideRunnable);
            ViewAnimUtil.fadeIn(this.eyeIv);
            this.startHelmetAnimations();
        } else {
            this.topHelmetIv.setVisibility(View.INVISIBLE);
            this.leftHelmetIv.setVisibility(View.INVISIBLE);
            this.rightHelmetIv.setVisibility(View.INVISIBLE);
            this.eyeIv.setVisibility(View.INVISIBLE);
        }

        this.earthPendantIv.clearAnimation();
        this.earthPendantIv.setVisibility(View.INVISIBLE);
        this.connectingProgress.setVisibility(View.INVISIBLE);
        // Removing pending 102 messages ends the native-ad polling loop.
        this.handler.removeMessages(102);
    }

    void showNativeAd(NativeAdBase nativeAd) {
        // Nothing is shown while a full-screen ad is up or the VPN is not running, so a poll
        // result that arrives after a disconnect is dropped.
        if (nativeAd != null && !AppFlags.adShowing && VpnManager.getInstance(this.context).isVpnRunning()) {
            if (this.nativeAdView == null) {
                this.nativeAdView = new NativeAdView(this.context);
                this.nativeAdView.inflateLayout(R.layout.layout_native_ad_view);
            }

            this.nativeAdView.bindAd("", nativeAd);
            // Clearing the container first detaches a reused ad view from it, since addView
            // rejects a view that already has a parent.
            this.connectedAdLayout.removeAllViews();
            this.connectedAdLayout.addView(this.nativeAdView);
            ViewAnimUtil.fadeIn(this.connectedAdLayout);
            this.hideHelmetsAndEye();
        }
    }

    /**
     * Called by showConnectFailPromotion after the failure UI is shown.
     */
    public interface OnViewChangeListener {
        void onViewChanged();
    }

    /**
     * Called by onDisconnected once the disconnected ad is found or its preload is requested.
     */
    public interface OnDisconnectAdListener {
        void onDisconnectAd();
    }
}
