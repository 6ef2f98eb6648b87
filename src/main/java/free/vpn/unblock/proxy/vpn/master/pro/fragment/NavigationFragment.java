/*
 * Side navigation panel whose header shows the account sign-in state and the VIP status.
 * onCreateView inflates the layout and attaches one shared click listener to the menu items. It
 * then builds the header through refreshHeader and caches the sign manager. The header comes from
 * three ViewStubs, each inflated on first need: a sign-in prompt, a signed-in account card, and a
 * failure banner that animates in over them. Sign callbacks send codes to handler, whose
 * NavigationMessageHandler updates the views on the handler's thread. viewCreated lets that work
 * skip the views once they are destroyed. VIP changes reach the host through NavigationListener.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import app.vpn.util.AppUtils;

import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.sign.account.ThirdPartyAccount;
import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.ad.image.ImageLoader;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.server.ServerCache;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

public class NavigationFragment extends BaseFragment {
    private ViewStub failureGuideHeaderStub;
    private ViewStub signHeaderStub;
    private ViewStub signedHeaderStub;
    private ConstraintLayout signHeaderLayout;
    private ConstraintLayout signedHeaderLayout;
    private ImageView accountAvatarIv;
    private TextView accountNameTv;
    private TextView accountIdTv;
    /**
     * Package-visible because MenuAnimationListener restyles it when the hide animation ends.
     */
    TextView vipMenuTv;
    private TextView restorePurchaseTv;
    private TextView signFailureHeaderTv;

    /**
     * Read by NavigationSignInCallback to choose which analytics event to log; any value other
     * than 1 or 2 logs nothing.
     */
    int signInType;
    /**
     * True from showSignFailureHeader until resetSignFailureHeader restores the normal header.
     */
    boolean failureHeaderShown;
    /**
     * True between onCreateView and onDestroyView. The handler's sign-out and restore cases check
     * it before touching any view.
     */
    boolean viewCreated;

    SignManager signManager;
    /**
     * A Handler with no explicit Looper binds to the looper of the thread that builds the
     * fragment. Callbacks queue codes here so that the UI updates run on that thread.
     */
    final Handler handler = new Handler(new NavigationMessageHandler(this));
    /**
     * This single callback instance is also what signInAgain receives from the message handler.
     */
    final SignCallback signCallback = new NavigationSignInCallback(this);
    NavigationFragment.NavigationListener listener;

    @Override
    protected int getLayoutId() {
        return R.layout.fragment_navigation;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = super.onCreateView(inflater, container, savedInstanceState);
        // initViews reads rootView, which super.onCreateView has just assigned.
        initViews();
        viewCreated = true;

        // Debug output is switched on for the sign manager each time the view is created.
        SignManager signManager = SignManager.getInstance(context);
        signManager.setDebugEnabled(true);
        this.signManager = signManager;

        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        viewCreated = false;
    }

    /**
     * Returns the product id of an unexpired VIP subscription and "non" otherwise. An expiry one
     * hour ahead yields the product id; one hour in the past yields "non". Used as an analytics
     * parameter.
     */
    final String getVipType() {
        String vipType;
        RemainInfo vipInfo = ServerCache.userInfo.getVipInfo();
        if (vipInfo == null) {
            vipType = "non";
        } else if (vipInfo.getExpireTime() > System.currentTimeMillis()) {
            vipType = ServerCache.userInfo.getVipInfo().getProductId();
        } else {
            vipType = "non";
        }
        return vipType;
    }

    private void initViews() {
        // All three stubs are looked up here. Each is inflated only when its layout field is still
        // null.
        signHeaderStub = rootView.findViewById(R.id.signHeaderStub);
        failureGuideHeaderStub = rootView.findViewById(R.id.failureGuideHeaderStub);
        signedHeaderStub = rootView.findViewById(R.id.signedHeaderStub);

        vipMenuTv = rootView.findViewById(R.id.vipMenuTv);
        vipMenuTv.setOnClickListener(clickListener);
        rootView.findViewById(R.id.closeIv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.feedbackMenuTv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.settingMenuTv).setOnClickListener(clickListener);
        restorePurchaseTv = rootView.findViewById(R.id.restorePurchaseTv);
        restorePurchaseTv.setOnClickListener(clickListener);
        // Once a positive click_star_num is stored, the rate item is hidden and gets no listener.
        if (RatePrefs.getInt(context, "click_star_num") > 0) {
            rootView.findViewById(R.id.rateMenuTv).setVisibility(View.GONE);
        } else {
            rootView.findViewById(R.id.rateMenuTv).setOnClickListener(clickListener);
        }

        refreshHeader();
    }

    /**
     * Rebuilds the header from the stored account. With no account it shows the sign-in prompt and
     * hides restore purchase. With an account it shows the signed card with id, name, avatar and
     * VIP colors. In both cases the other header, if it was inflated, is hidden. On the signed-out
     * side the failure banner is hidden too.
     */
    final void refreshHeader() {
        SignManager signManager = SignManager.getInstance(context);
        ThirdPartyAccount accountInfo = signManager.loadAccount();
        if (accountInfo == null) {
            // 未登录
            showSignHeader();
            // Visibility is set explicitly because an earlier refresh may have set this layout to
            // GONE.
            signHeaderLayout.setVisibility(View.VISIBLE);
            restorePurchaseTv.setVisibility(View.GONE);

            if (signedHeaderLayout != null) {
                signedHeaderLayout.setVisibility(View.GONE);
            }
            if (signFailureHeaderTv != null) {
                signFailureHeaderTv.setVisibility(View.GONE);
            }
        } else {
            // 已登录
            showSignedHeader();
            signedHeaderLayout.setVisibility(View.VISIBLE);
            restorePurchaseTv.setVisibility(View.VISIBLE);

            if (signHeaderLayout != null) {
                signHeaderLayout.setVisibility(View.GONE);
            }

            String accountID = getString(R.string.account_id_placeholder, accountInfo.getId());
            SpannableString spannableString = new SpannableString(accountID);
            // Bolds the two characters "ID" in the formatted text. If the text read "ID 12345",
            // the span would cover chars 0 to 2.
            spannableString.setSpan(new StyleSpan(Typeface.BOLD), accountID.indexOf("ID"), accountID.indexOf("ID") + 2, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            accountIdTv.setText(spannableString);

            // The avatar loads from the account URL, with R.drawable.ic_me_free as the fallback
            // image.
            ImageLoader.displayFromContext(context, accountInfo.getAvatarUrl(), accountAvatarIv, R.drawable.ic_me_free);
            accountNameTv.setText(accountInfo.getName());

            if (ServerCache.isVip()) {
                accountNameTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_nav_vip_crown, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorVip));
            } else {
                accountNameTv.setTextColor(Color.WHITE);
                accountNameTv.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                accountIdTv.setTextColor(ContextCompat.getColor(context, R.color.colorMenuBtnStroke));
            }
        }

        // Runs in both branches, so the menu label follows ServerCache.isVip even when signed out.
        vipMenuTv.setText(getString(ServerCache.isVip() ? R.string.menu_vip_info : R.string.menu_upgrade_vip));
    }

    /**
     * Inflates the failure banner on first use and fades and slides it in. At the same time it
     * fades out and slides up the header that matches the account state. When that hide ends,
     * MenuAnimationListener switches the VIP menu to the connect entry. If the matching header was
     * never inflated, no hide runs and the menu stays unchanged.
     */
    final void showSignFailureHeader() {
        if (signFailureHeaderTv == null) {
            failureGuideHeaderStub.inflate();
        }

        // Looked up on every call; on the first call this finds the view that inflate has just
        // created.
        signFailureHeaderTv = rootView.findViewById(R.id.signFailureHeaderTv);
        signFailureHeaderTv.startAnimation(createHeaderAnimation(false));

        AnimationSet hideAni = createHeaderAnimation(true);
        hideAni.setAnimationListener(new MenuAnimationListener(this));
        if (signManager.loadAccount() == null) {
            if (signHeaderLayout != null) {
                signHeaderLayout.startAnimation(hideAni);
            }
        } else {
            if (signedHeaderLayout != null) {
                signedHeaderLayout.startAnimation(hideAni);
            }
        }
        failureHeaderShown = true;
    }

    /**
     * Reverses showSignFailureHeader, and does nothing unless the banner is shown. It clears the
     * fill-after animations that keep the headers hidden and shows the header for the current
     * account. It then restores the upgrade menu label and background.
     */
    public void resetSignFailureHeader() {
        if (failureHeaderShown) {
            signFailureHeaderTv.clearAnimation();
            signFailureHeaderTv.setVisibility(View.GONE);
            // Falls through to the signed card when the sign prompt was never inflated or an
            // account exists.
            if (signHeaderLayout != null && signManager.loadAccount() == null) {
                signHeaderLayout.clearAnimation();
                signHeaderLayout.setVisibility(View.VISIBLE);
            } else if (signedHeaderLayout != null) {
                signedHeaderLayout.clearAnimation();
                signedHeaderLayout.setVisibility(View.VISIBLE);
            }

            vipMenuTv.setText(getString(R.string.menu_upgrade_vip));
            vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);

            failureHeaderShown = false;
        }
    }

    /**
     * Inflates the signed card once, then finds its child views again on every call and wires the
     * sign-out item.
     */
    private void showSignedHeader() {
        if (signedHeaderLayout == null) {
            signedHeaderStub.inflate();
        }

        signedHeaderLayout = rootView.findViewById(R.id.signedHeaderLayout);
        accountAvatarIv = rootView.findViewById(R.id.accountAvatarIv);
        accountNameTv = rootView.findViewById(R.id.accountNameTv);
        accountIdTv = rootView.findViewById(R.id.accountIdTv);
        rootView.findViewById(R.id.signOutMenuTv).setOnClickListener(clickListener);
    }

    private void showSignHeader() {
        if (signHeaderLayout == null) {
            signHeaderStub.inflate();
        }

        signHeaderLayout = rootView.findViewById(R.id.signHeaderLayout);

        rootView.findViewById(R.id.fbSignTv).setOnClickListener(clickListener);
        rootView.findViewById(R.id.googleSignTv).setOnClickListener(clickListener);

        // The signed-out header resets the VIP menu background to the upgrade style, undoing the
        // connect style that MenuAnimationListener may have applied.
        vipMenuTv.setBackgroundResource(R.drawable.bg_menu_vip);
    }

    /**
     * Field initializers run at construction, before onCreateView, so initViews can attach this
     * listener.
     */
    private final View.OnClickListener clickListener = new NavigationClickListener(this);

    /**
     * Re-renders the header and reports AppFlags.isVip to the listener. Unlike the handler's
     * sign-out and restore cases, it does not recompute AppFlags.isVip first.
     */
    public void notifyAccountChanged() {
        refreshHeader();

        if (listener != null) {
            listener.onVipStateChanged(AppFlags.isVip);
        }
    }

    /**
     * Builds a 480 ms fade plus a vertical slide measured in the view's own height. Hide goes from
     * opaque at offset 0 to transparent at -0.24, so a 200 px header rises 48 px. Show goes from
     * transparent at +0.24 to opaque at 0. Fill-after keeps the end state, so a hidden header
     * stays invisible until clearAnimation.
     */
    private AnimationSet createHeaderAnimation(boolean hide) {
        float startOffsetY = hide ? 0f : 0.24f;
        float endOffsetY = hide ? -0.24f : 0f;

        AlphaAnimation aniAlpha = hide ? new AlphaAnimation(1f, 0f) : new AlphaAnimation(0f, 1f);
        TranslateAnimation aniTrans = new TranslateAnimation(
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, startOffsetY,
                Animation.RELATIVE_TO_SELF, endOffsetY
        );
        // true makes both animations share the set's interpolator.
        AnimationSet set = new AnimationSet(true);
        set.setDuration(480L);
        set.addAnimation(aniAlpha);
        set.addAnimation(aniTrans);
        set.setFillAfter(true);
        return set;
    }

    public void setListener(NavigationFragment.NavigationListener listener) {
        this.listener = listener;
    }

    /**
     * Host callbacks: onMenuAction for menu actions, and onVipStateChanged after sign-out, restore
     * or notifyAccountChanged.
     */
    public interface NavigationListener {
        void onMenuAction(int action);

        void onVipStateChanged(boolean isVip);
    }
}
