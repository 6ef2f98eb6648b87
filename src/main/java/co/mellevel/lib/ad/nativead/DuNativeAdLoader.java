/*
 * Native ad source backed by DuNativeAd for one integer placement id. load() builds an SDK ad when
 * none exists or the current one has expired, then starts the request. Results come back through
 * DuNativeAdListener, which calls fillFields to copy the creative's text and start image loads.
 * show() returns false, so display happens by registering a view, and each registration counts as
 * a show. createNativeAd clears the icon and cover listeners, so they must be set after load or
 * reload.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;

import com.calvanor.nill.DuAdListener;
import com.calvanor.nill.DuNativeAd;

import java.util.List;

import org.json.JSONArray;

public class DuNativeAdLoader extends NativeAdBase {
    private DuNativeAd nativeAd;
    private int placementId;
    /**
     * Set true only after the SDK accepts a load call, and cleared by the listener on load or
     * error.
     */
    volatile boolean loading;
    private JSONArray fbIds;

    private DuAdListener adListener = new DuNativeAdListener(this);

    public DuNativeAdLoader(Context context, int placementId) {
        this.loading = false;
        this.context = context;
        this.placementId = placementId;
    }

    private void createNativeAd() {
        try {
            // Tears down the previous SDK ad and detaches its listener so it cannot call back into
            // this loader.
            if (nativeAd != null) {
                nativeAd.unregisterView();
                nativeAd.setMobulaAdListener(null);
                nativeAd.destory();
            }
            // Zeroed so the latency of an earlier ad is not reused.
            this.requestTime = 0L;
            this.loadedTime = 0L;
            iconBitmap = null;
            coverBitmap = null;
            iconListener = null;
            coverListener = null;
            nativeAd = new DuNativeAd(context, placementId, 1);
            nativeAd.setMobulaAdListener(adListener);
        } catch (Exception e) {
            // Construction errors are only logged, and nativeAd keeps whatever value it had.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.logEvent(context, "sdk100_du_native_ad_init_exception", e.getMessage());
            }
        }
    }

    final void fillFields() {
        this.title = nativeAd.getTitle();
        this.body = nativeAd.getShortDesc();
        this.callToAction = nativeAd.getCallToAction();
        this.iconUrl = nativeAd.getIconUrl();
        this.coverUrl = nativeAd.getImageUrl();
        // The rating comes from the SDK here, unlike the Facebook loader, which fixes it at 5.
        this.rating = nativeAd.getRatings();

        loadIcon();
        loadCover();
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    @Override
    public boolean isLoaded() {
        return nativeAd != null && nativeAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return this.loading;
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public void load() {
        if (nativeAd == null) {
            createNativeAd();
        }
        if (isExpired()) {
            createNativeAd();
        }
        try {
            // Guards against createNativeAd having failed with no earlier ad to fall back on.
            if (nativeAd != null) {
                nativeAd.load();
                loading = true;
                AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
                requestTime = System.currentTimeMillis();
                loadedTime = 0;
            }
        } catch (Exception e) {
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.logEvent(context, "sdk100_du_native_ad_load_exception", e.getMessage());
            }
            this.loading = false;
        }
    }

    @Override
    public void reload() {
        // Unlike load(), this always replaces the SDK ad, even when the current one is still
        // valid.
        createNativeAd();
        load();
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
    }

    public void destroyAd() {
        if (nativeAd != null) {
            nativeAd.destory();
        }
    }

    public JSONArray getFbIds() {
        return fbIds;
    }

    public void setFbIds(JSONArray fbIds) {
        this.fbIds = fbIds;
    }

    @Override
    public String getAdType() {
        return "native_du";
    }

    @Override
    public String getId() {
        return String.valueOf(placementId);
    }

    @Override
    public void registerView(View view) {
        if (nativeAd != null) {
            // The show is reported when the view is registered, not on an SDK impression callback.
            reportShowDefault(this);
            nativeAd.registerViewForInteraction(view);
        }
    }

    @Override
    public void registerViewWithList(View view, List<View> clickables) {
        if (nativeAd != null) {
            reportShowDefault(this);
            nativeAd.registerViewForInteraction(view, clickables);
        }
    }
}
