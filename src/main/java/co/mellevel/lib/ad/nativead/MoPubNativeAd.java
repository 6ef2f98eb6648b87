/*
 * Loads a MoPub static native ad for one ad unit and exposes its title, body, call to action,
 * images and privacy link through NativeAdBase fields. load creates a MoPubNative when none exists
 * or the current ad expired. requestAd then either requests an ad or, before the SDK is
 * initialized, starts initialization with SdkInitObserver. Network results go to
 * NativeLoadObserver, and the package-private eventListener holds a NativeClickObserver; both
 * receive this object. bindNativeAd copies assets from the loaded nativeAd and starts the icon and
 * cover downloads, and addPrivacyIcon puts a clickable privacy icon into a container.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import co.mellevel.lib.ad.AdViewIds;
import co.mellevel.lib.ad.helper.AdUtils;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.common.SdkInitializationListener;
import com.mopub.common.util.Drawables;
import com.mopub.nativeads.MoPubNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.RequestParameters;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.nativeads.ViewBinder;

import java.util.EnumSet;
import java.util.List;

public class MoPubNativeAd extends NativeAdBase {
    MoPubNative mopubNative;
    String privacyIconUrl;
    NativeAd nativeAd;
    RequestParameters mRequestParameters;
    /**
     * Set when a request is issued; load clears it only if requesting throws.
     */
    volatile boolean loading = false;

    private String adUnitId;
    private SdkInitializationListener sdkListener = new SdkInitObserver(this);
    private MoPubNative.MoPubNativeNetworkListener mopubNetworkListener = new NativeLoadObserver(this);
    NativeAd.MoPubNativeEventListener eventListener = new NativeClickObserver(this);

    public MoPubNativeAd(Context context, String adUnitId) {
        this.context = context;
        this.adUnitId = adUnitId;
    }

    /**
     * Clears the cached assets and timings and builds a new MoPubNative wired to
     * mopubNetworkListener. If construction throws, mopubNative keeps its previous value.
     */
    private void createNative() {
        try {
            requestTime = 0L;
            loadedTime = 0L;
            iconBitmap = null;
            coverBitmap = null;
            title = null;
            body = null;
            callToAction = null;
            iconListener = null;
            coverListener = null;
            mopubNative = new MoPubNative(context, adUnitId, mopubNetworkListener);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Requires nativeAd to wrap a StaticNativeAd, which the static renderer registered in
     * requestAd produces; otherwise the cast fails. The rating is always set to 5.
     */
    final void bindNativeAd() {
        StaticNativeAd baseAd = (StaticNativeAd) nativeAd.getBaseNativeAd();
        title = baseAd.getTitle();
        body = baseAd.getText();
        callToAction = baseAd.getCallToAction();
        iconUrl = baseAd.getIconImageUrl();
        coverUrl = baseAd.getMainImageUrl();
        privacyIconUrl = baseAd.getPrivacyInformationIconClickThroughUrl();
        rating = 5f;

        loadIcon();
        loadCover();
    }

    private void requestAd() {
        // Each request registers a new static renderer built from a ViewBinder with layout id 0.
        final ViewBinder viewBinder = new ViewBinder.Builder(0).build();
        final MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer(viewBinder);
        mopubNative.registerAdRenderer(renderer);

        final EnumSet<RequestParameters.NativeAdAsset> desiredAssets = EnumSet
                .of(RequestParameters.NativeAdAsset.TITLE, RequestParameters.NativeAdAsset.TEXT,
                        RequestParameters.NativeAdAsset.CALL_TO_ACTION_TEXT,
                        RequestParameters.NativeAdAsset.MAIN_IMAGE, RequestParameters.NativeAdAsset.ICON_IMAGE);
        mRequestParameters = new RequestParameters.Builder().desiredAssets(desiredAssets).build();
        if (MoPub.isSdkInitialized()) {
            // The mopub_native_ad_status preference is 1 only while makeRequest runs and returns
            // to 0 afterwards. If makeRequest throws, it stays 1 and the exception reaches load.
            AdUtils.getSdkPrefs(context).edit().putInt("mopub_native_ad_status", 1).apply();
            mopubNative.makeRequest(mRequestParameters);
            AdUtils.getSdkPrefs(context).edit().putInt("mopub_native_ad_status", 0).apply();
        } else {
            // Without an initialized SDK no request is made here; sdkListener, which holds this
            // object, receives the initialization result.
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
            MoPub.initializeSdk(context, sdkConfiguration, sdkListener);
        }
    }

    /**
     * Destroys the ad but keeps the reference, so isLoaded turns false through isDestroyed.
     */
    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destroy();
        }
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null && !nativeAd.isDestroyed();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void load() {
        // A new MoPubNative with cleared assets is built on first use or when the current ad has
        // expired.
        if (mopubNative == null || isExpired()) {
            createNative();
        }

        try {
            if (mopubNative != null) {
                requestAd();
                // loading is set even when requestAd only started SDK initialization.
                loading = true;
                AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
                requestTime = System.currentTimeMillis();
                loadedTime = 0L;
            }
        } catch (Exception e) {
            e.printStackTrace();
            loading = false;
        }
    }

    @Override
    public void reload() {
        // Always destroys the current ad and builds a fresh MoPubNative before requesting.
        destroyAd();
        createNative();
        load();
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "native_mp";
    }

    @Override
    public void registerView(View view) {
        // Requires a loaded nativeAd.
        nativeAd.prepare(view);
    }

    @Override
    public void registerViewWithList(View view, List<View> clickableViews) {

    }

    @Override
    public void unregisterView() {

    }

    public void addPrivacyIcon(ViewGroup container) {
        // Nothing is added when the ad carries no privacy URL.
        if (TextUtils.isEmpty(privacyIconUrl)) return;
        ImageView privacyIcon = container.findViewById(AdViewIds.mopubPrivacyIcon);
        if (privacyIcon == null) {
            // A tagged container that already has children but no privacy icon is emptied before
            // the icon is added.
            if (container.getChildCount() > 0 && container.getTag() != null) {
                container.removeAllViews();
            }
            privacyIcon = new ImageView(container.getContext());
            privacyIcon.setId(AdViewIds.mopubPrivacyIcon);
            privacyIcon.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            privacyIcon.setImageBitmap(Drawables.NATIVE_PRIVACY_INFORMATION_ICON.getBitmap());
            container.addView(privacyIcon);
        }
        // The click listener is attached again on each call, including when the icon already
        // exists.
        privacyIcon.setOnClickListener(new PrivacyIconClickListener(this));
    }
}
