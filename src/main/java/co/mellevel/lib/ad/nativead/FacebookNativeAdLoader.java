/*
 * Native ad source backed by the Facebook NativeAd for a string placement id. load() and reload()
 * both build a fresh SDK ad and request it when the Facebook app was found at construction.
 * Without the app, they pass straight to the next ad in the group. Results flow through
 * FacebookAdListener, which calls fillFields and may call load() again for one retry. isLoadLocked
 * lets callers skip loading for remotely configured seconds after an error timestamp that the
 * listener recorded.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Context;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;
import com.facebook.ads.NativeAd;

import java.util.List;

import org.json.JSONObject;

public class FacebookNativeAdLoader extends NativeAdBase {

    private NativeAd nativeAd;
    private String placementId;
    volatile boolean loading = false;
    /**
     * Counts retries used; the listener allows one network-error retry while this is below 1 and
     * retryOnError is true.
     */
    int retryCount = 0;
    boolean retryOnError = true;
    /**
     * Checked once in the constructor, so a later install or removal is not seen by this instance.
     */
    private boolean facebookInstalled;

    private AdListener adListener = new FacebookAdListener(this);

    public FacebookNativeAdLoader(Context context, String placementId, boolean retryOnError) {
        this.context = context;
        this.placementId = placementId;
        this.facebookInstalled = AdUtils.isFacebookInstalled(context);
        this.retryOnError = retryOnError;
    }

    /**
     * Clears image state and listeners, so icon and cover listeners set before a load are dropped.
     */
    private void createNativeAd() {
        this.iconBitmap = null;
        this.coverBitmap = null;
        this.iconListener = null;
        this.coverListener = null;
        nativeAd = new NativeAd(context, placementId);
        nativeAd.setAdListener(adListener);
        this.loadedTime = 0;
        this.requestTime = 0;
    }

    final void fillFields() {
        this.title = nativeAd.getAdTitle();
        this.body = nativeAd.getAdBody();
        this.callToAction = nativeAd.getAdCallToAction();
        if (nativeAd.getAdIcon() != null) {
            this.iconUrl = nativeAd.getAdIcon().getUrl();
        }
        if (nativeAd.getAdCoverImage() != null) {
            this.coverUrl = nativeAd.getAdCoverImage().getUrl();
        }
        // The SDK's rating is not read; every Facebook ad reports 5.
        this.rating = 5;

        loadIcon();
        loadCover();
    }

    @Override
    public boolean isReloadable() {
        return false;
    }

    @Override
    public void reload() {
        try {
            // Set before the install check, so it is also true on the path that hands off to
            // loadNextInGroup.
            loading = true;
            if (facebookInstalled) {
                // Detaching the old ad's listener keeps its late callbacks from reaching this
                // loader.
                if (nativeAd != null) {
                    nativeAd.unregisterView();
                    nativeAd.setAdListener(null);
                }
                createNativeAd();
                nativeAd.loadAd();
                AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
                requestTime = System.currentTimeMillis();
                loadedTime = 0;
            } else {
                loadNextInGroup();
            }
        } catch (Exception e) {
            // An exception from creating or loading the ad clears loading and is logged by its
            // message only.
            loading = false;
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.logEvent(context, "sdk100_fb_native_ad_load_exception", e.getMessage());
            }
        }
    }

    @Override
    public void unregisterView() {
        if (nativeAd != null) {
            nativeAd.unregisterView();
        }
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
    public boolean isForceLoad() {
        return false;
    }

    @Override
    public void load() {
        reload();
    }

    @Override
    public boolean show() {
        return false;
    }

    @Override
    public String getAdType() {
        return "native_fb";
    }

    @Override
    public String getId() {
        return placementId;
    }

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    @Override
    public void registerView(View view) {
        nativeAd.registerViewForInteraction(view);
    }

    @Override
    public void registerViewWithList(View view, List<View> clickables) {
        if (nativeAd != null) {
            nativeAd.registerViewForInteraction(view, clickables);
        }
    }

    // Returns true while a remotely configured lock after a recorded Facebook error is still active
    @Override
    public boolean isLoadLocked() {
        // Each check compares whole elapsed seconds since a stored timestamp with its limit. A
        // missing timestamp reads as 0, which gives an elapsed time far above any limit.
        JSONObject json = FirebaseConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (json != null) {
            JSONObject fbJson = json.optJSONObject("facebook");
            if (fbJson != null) {
                long limitTs = AdUtils.getSdkPrefs(context).getLong(getId() + "/1002", 0);
                int lockSecsFrequentLoad = fbJson.optInt("lock_secs_frequent_load", 0);
                // The first check reads the key ending in "1002", which the listener writes for
                // that error code, against lock_secs_frequent_load.
                if ((System.currentTimeMillis() - limitTs) / 1000 < lockSecsFrequentLoad) {
                    return true;
                }

                int lockSecsServerError = fbJson.optInt("lock_secs_server_error", 0);
                limitTs = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.SERVER_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - limitTs) / 1000 < lockSecsServerError) {
                    return true;
                }

                int lockSecsNoFill = fbJson.optInt("lock_secs_no_fill", 0);
                limitTs = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.NO_FILL_ERROR_CODE, 0);
                // Example: with lock_secs_no_fill at 600 and a no-fill recorded 299999 ms ago,
                // integer division gives 299 seconds. Since 299 < 600, loading stays locked.
                if ((System.currentTimeMillis() - limitTs) / 1000 < lockSecsNoFill) {
                    return true;
                }

                int lockSecsInternalError = fbJson.optInt("lock_secs_internal_error", 0);
                limitTs = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.INTERNAL_ERROR_CODE, 0);
                if ((System.currentTimeMillis() - limitTs) / 1000 < lockSecsInternalError) {
                    return true;
                }
            }
        }
        return false;
    }
}
