/*
 * Wraps a Google Mobile Ads InterstitialAd as a BaseAd. load sends a request and logs it. The
 * inner AdmobAdListener gets the SDK callbacks, updates the loading, showing and timestamp fields
 * and passes events to the BaseAd listener. A failed load either retries once or saves the failure
 * time in the SDK prefs; isLoadLocked later checks those times against remote lock limits. While
 * the ad is on screen, showing blocks load and reload and makes isLoaded return true. If
 * autoReload is set, closing the ad starts a new load.
 */
package co.mellevel.lib.ad.fullscreen;

import android.annotation.SuppressLint;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class AdmobInterstitialAd extends BaseAd {
    private String adUnitId;
    private InterstitialAd interstitialAd;
    private boolean loading = false;
    /**
     * Counts the one automatic retry allowed after a request or network error; a successful load
     * resets it to 0.
     */
    private int reloadCount = 0;
    private boolean showing = false;
    /**
     * When true, closing the ad starts a new load right away.
     */
    private boolean autoReload;

    public AdmobInterstitialAd(Context context, String adUnitId, boolean autoReload) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoReload = autoReload;
        initAd();
    }

    /**
     * Builds a new SDK ad object with a new listener and resets loading and both timestamps. It is
     * used by the constructor, by load when the ad has expired, and by reload.
     */
    private void initAd() {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        interstitialAd.setAdListener(new AdmobAdListener());
        loading = false;
        loadedTime = 0;
        requestTime = 0;
    }

    @Override
    public boolean isLoaded() {
        // An ad on screen counts as loaded until onAdClosed clears showing, even if the SDK object
        // reports otherwise.
        if (showing) {
            return true;
        }
        return interstitialAd != null && interstitialAd.isLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @SuppressLint("MissingPermission")
    @Override
    public void load() {
        // No request is sent while the ad is displayed; onAdClosed starts its own load once
        // display ends.
        if (showing) {
            return;
        }

        // An expired ad is replaced by a new SDK object before the request, so the old ad is not
        // loaded into again.
        if (isExpired()) {
            initAd();
        }

        try {
            loading = true;
            // Every load clears the listener, so a listener set before this call is dropped.
            listener = null;
            interstitialAd.loadAd(new AdRequest.Builder().build());

            // With a scene set, the load event carries load_info; for example, scene "home" gives
            // "home_admob_normal", or "home_admob_vpn" when isForceLoad is true.
            String scene = getScene();
            if (TextUtils.isEmpty(scene)) {
                AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
            } else {
                Map<String, String> params = new HashMap<>();
                if (isForceLoad()) {
                    params.put("load_info", scene + "_admob_vpn");
                } else {
                    params.put("load_info", scene + "_admob_normal");
                }
                AdUtils.logAdEventWithParams(context, "sdk100_load_", getGroupKey(), getAdType(), params);
            }
            // requestTime is stamped after the request is sent; onAdLoaded subtracts it to report
            // the load duration. loadedTime stays 0 until then.
            requestTime = System.currentTimeMillis();
            loadedTime = 0;
        } catch (Exception e) {
            // Only non-empty exception messages are logged; loading is still cleared, so the ad
            // does not stay marked as loading.
            if (!TextUtils.isEmpty(e.getMessage())) {
                StatAgent.logEvent(context, "sdk100_admob_full_ad_load_exception", e.getMessage());
            }
            loading = false;
        }
    }

    @Override
    public void reload() {
        if (showing) {
            return;
        }

        // Unlike load, this always rebuilds the SDK object, even when the current one has not
        // expired.
        initAd();
        load();
    }

    @Override
    public boolean show() {
        // Checks only the SDK's own loaded flag, not isExpired or showing.
        if (interstitialAd != null && interstitialAd.isLoaded()) {
            interstitialAd.show();
            return true;
        }

        return false;
    }

    @Override
    public String getId() {
        return adUnitId;
    }

    @Override
    public String getAdType() {
        return "full_admob";
    }

    // True while a recent no-fill or internal error still locks this ad unit.
    @Override
    public boolean isLoadLocked() {
        // The remote object "ad_load_error_limits" holds an "admob" entry with lock times in
        // seconds; if either object is missing, the ad is never locked.
        JSONObject banAdObj = FirebaseConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (banAdObj == null) {
            return false;
        }

        JSONObject adObject = banAdObj.optJSONObject("admob");
        if (adObject == null) {
            return false;
        }

        int limitSecs = adObject.optInt("lock_secs_no_fill", 0);

        // Failure times are stored under ad unit id + "/" + error code by onAdFailedToLoad.
        // Example: with lock_secs_no_fill 600 and a no-fill 120 s ago, 120 < 600, so the ad is
        // locked. A missing key reads as 0, so the elapsed time is huge and no lock applies.
        long lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdRequest.ERROR_CODE_NO_FILL, 0);
        long timeSpan = System.currentTimeMillis() - lastFailureTime;
        if (timeSpan / 1000 < limitSecs) {
            return true;
        }

        // The same check follows for internal errors, using their own limit key.
        limitSecs = adObject.optInt("lock_secs_internal_error", 0);

        lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdRequest.ERROR_CODE_INTERNAL_ERROR, 0);
        timeSpan = System.currentTimeMillis() - lastFailureTime;
        return timeSpan / 1000 < limitSecs;
    }

    private class AdmobAdListener extends AdListener {
        @Override
        public void onAdLoaded() {
            // The reported duration is loadedTime minus requestTime; for example, a request at
            // 1000 ms and a load at 3500 ms reports 2500.
            loadedTime = System.currentTimeMillis();
            reportLoaded(AdmobInterstitialAd.this, loadedTime - requestTime);
            // A success resets the retry budget, so the next failure can retry again.
            reloadCount = 0;
            loading = false;

            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdOpened() {
            // showing and the shared AdConfigManager.fullAdShowing stay true until onAdClosed
            // clears both.
            showing = true;
            AdConfigManager.fullAdShowing = true;

            String scene = getScene();
            if (TextUtils.isEmpty(scene)) {
                reportShowDefault(AdmobInterstitialAd.this);
            } else {
                // Uses the same load_info format as load, so load and show events can be matched
                // by scene.
                Map<String, String> params = new HashMap<>();
                if (isForceLoad()) {
                    params.put("load_info", scene + "_admob_vpn");
                } else {
                    params.put("load_info", scene + "_admob_normal");
                }
                reportShow(AdmobInterstitialAd.this, params);
            }

            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            try {
                reportLoadFail(AdmobInterstitialAd.this, errorCode);

                // Request and network errors get one immediate retry unless the device is banned
                // by the "admob_full_ad_ban_reload_config" setting. The return skips onError and
                // the move to the next ad until the retry also fails. Every other code stores its
                // failure time for isLoadLocked. Request and network errors that have used up
                // their retry store no time.
                switch (errorCode) {
                    case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    case AdRequest.ERROR_CODE_NETWORK_ERROR:
                        if (reloadCount < 1 && !AdConfigManager.isBannedDevice("admob_full_ad_ban_reload_config")) {
                            reloadCount++;
                            load();
                            return;
                        }
                        break;
                    default:
                        AdUtils.getSdkPrefs(context).edit().putLong(getId() + "/" + errorCode, System.currentTimeMillis()).apply();
                        break;
                }

                // On final failure, loading is cleared, the listener is told, and the next ad in
                // the group is tried.
                loading = false;
                if (listener != null) {
                    listener.onError();
                }
                loadNextInGroup();
            } catch (OutOfMemoryError error) {
                // An OutOfMemoryError during failure handling releases every ad through AdManager
                // instead of continuing.
                AdManager.releaseAll();
            }
        }

        @Override
        public void onAdLeftApplication() {
            // A click is counted when the ad sends the user out of the app.
            reportClick(AdmobInterstitialAd.this);

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onAdClosed() {
            // Setting loadedTime to 0 marks the ad as used up; the shared full-screen flag is
            // cleared together with showing.
            loadedTime = 0;
            showing = false;
            AdConfigManager.fullAdShowing = false;

            reportClose(AdmobInterstitialAd.this);
            if (listener != null) {
                listener.onClose();
            }

            // The listener hears onAdReloading before load runs. load clears the listener itself,
            // so onClose and onAdReloading are the last events it gets.
            if (autoReload) {
                if (listener != null) {
                    listener.onAdReloading(AdmobInterstitialAd.this);
                }
                load();
            }
            // The listener is cleared after every close, so one listener covers at most one
            // display.
            listener = null;
        }
    }
}
