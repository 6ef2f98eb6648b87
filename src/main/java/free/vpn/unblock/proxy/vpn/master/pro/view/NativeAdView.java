/*
 * Layout that shows one native ad from the ad library, binding its text, icon, cover image and
 * click registration into views that inflateLayout looks up. inflateLayout must run before bindAd,
 * because bindAd writes into those views. Admob ads inflate their own layout into the container
 * and return early; other ads are bound field by field, with the icon and cover images filled in
 * later through listeners when not yet loaded. The previous ad's view registration is removed
 * before the new ad is registered. refresh rebinds the current ad only while the view is visible
 * and needsRefresh is set.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import co.mellevel.lib.ad.base.AdListener;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import com.facebook.ads.AdChoicesView;
import com.facebook.ads.NativeAd;
import com.freevpn.vpnprivate.vpnmaster.R;

import java.util.ArrayList;
import java.util.List;

public class NativeAdView extends ConstraintLayout {
    private final Context context;
    /**
     * One listener instance shared by every ad this view binds.
     */
    private final AdListener adListener = new NativeAdListener(this);
    TextView callToActionView;
    ProgressBar progressBar;
    /**
     * refresh does nothing until this is true; a full bind clears it.
     */
    boolean needsRefresh;
    NativeAdBase ad;
    private String placement;
    private ConstraintLayout containerLayout;
    private ImageView adIconView;
    private TextView headlineView;
    private TextView bodyView;
    private ImageView adImageView;
    private FrameLayout choiceContainer;
    AdClickListener adClickListener;

    /**
     * The ad whose views were last registered; it is unregistered before the next registration.
     */
    private NativeAdBase lastAd;

    public void setOnAdViewClick(AdClickListener adClickListener) {
        this.adClickListener = adClickListener;
    }

    public NativeAdView(Context context) {
        this(context, null);
    }

    public NativeAdView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public NativeAdView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.context = context;
    }

    public void inflateLayout(int layoutId) {
        // The layout's children are added to this view. Ids missing from the layout leave their
        // fields null; bindAd checks choiceContainer and adImageView for null but not the others.
        LayoutInflater.from(context).inflate(layoutId, this, true);
        containerLayout = findViewById(R.id.layout_native_ad);
        adIconView = findViewById(R.id.ad_icon);
        headlineView = findViewById(R.id.ad_headline);
        bodyView = findViewById(R.id.ad_body);
        callToActionView = findViewById(R.id.ad_call_to_action);
        adImageView = findViewById(R.id.ad_image);
        choiceContainer = findViewById(R.id.layout_native_ad_choice);
        progressBar = findViewById(R.id.progressForwarding);
    }

    public void refresh() {
        // A hidden view or one without a pending refresh is left as it is.
        if (View.VISIBLE != getVisibility()) return;
        if (!needsRefresh) return;
        bindAd(placement, ad);
    }

    public void bindAd(String placement, NativeAdBase ad) {
        // A null ad changes nothing, so the previous ad stays bound.
        if (null == ad) return;

        if (null != choiceContainer) {
            // The old AdChoices view is removed first, so the container only ever holds the badge
            // of the current Facebook ad.
            choiceContainer.removeAllViews();
        }

        if (ad instanceof FacebookNativeAdLoader) {
            NativeAd nativeAd = ((FacebookNativeAdLoader) ad).getNativeAd();
            if (null != nativeAd) {
                AdChoicesView choicesView = new AdChoicesView(context, nativeAd, true);
                choiceContainer.addView(choicesView);
            }
        }

        this.placement = placement;
        this.ad = ad;

        // Admob binding returns here, before the text binding, the unregister and register steps
        // and the needsRefresh and lastAd updates below.
        if (ad instanceof AdmobNativeAd) {
            AdmobNativeAd anAd = (AdmobNativeAd) ad;
            anAd.inflateAd(containerLayout, R.layout.layout_native_ad_view);
            anAd.setListener(adListener);
            return;
        }

        callToActionView.setText(ad.callToAction);
        headlineView.setText(ad.title);
        bodyView.setText(ad.body);

        // The call-to-action is shown and the progress bar hidden once real ad text is bound.
        callToActionView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);

        // The icon comes from a loaded bitmap, otherwise a placeholder when there is no URL,
        // otherwise it is set by the listener once the image loads.
        if (null != ad.iconBitmap) {
            adIconView.setImageBitmap(ad.iconBitmap);
            adIconView.setBackgroundResource(android.R.color.transparent);
        } else if (TextUtils.isEmpty(ad.iconUrl)) {
            adIconView.setImageResource(R.drawable.ad_load_icon);
        } else {
            ad.setIconListener((loadedAd, bitmap) -> {
                adIconView.setImageBitmap(bitmap);
                adIconView.setBackgroundResource(android.R.color.transparent);
            });
        }

        if (null != adImageView) {
            if (null != ad.coverBitmap) {
                adImageView.setImageBitmap(ad.coverBitmap);
            } else {
                // When the cover is not yet loaded, the listener sets it on arrival.
                ad.setCoverListener((loadedAd, bitmap) -> adImageView.setImageBitmap(bitmap));
            }
        }

        ad.setListener(adListener);
        // Any click listener on this view is cleared, so clicks are left to the ad's registered
        // views.
        setOnClickListener(null);
        if (null != lastAd) lastAd.unregisterView();

        // Facebook ads register an explicit list of clickable views; other ads register the whole
        // container.
        if (ad instanceof FacebookNativeAdLoader) {
            List<View> clickableViews = new ArrayList<>();
            clickableViews.add(adImageView);
            clickableViews.add(adIconView);
            clickableViews.add(headlineView);
            clickableViews.add(bodyView);
            clickableViews.add(callToActionView);
            ad.registerViewWithList(containerLayout, clickableViews);
        } else {
            ad.registerView(containerLayout);
        }

        this.needsRefresh = false;
        this.lastAd = ad;
    }

    /**
     * Callback stored by setOnAdViewClick in the package-visible adClickListener field.
     */
    interface AdClickListener {
        void onAdClick();
    }
}
