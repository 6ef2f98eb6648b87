/*
 * Wraps a Facebook Audience Network InterstitialAd as a BaseAd. Requests are only sent when the
 * Facebook app was installed at construction; otherwise load goes straight to the next ad in the
 * group. The inner FacebookAdListener updates the loading, showing and timestamp fields and passes
 * events to the BaseAd listener. A network error retries once; any other error saves its time in
 * the SDK prefs, which isLoadLocked checks against four remote lock limits. Closing the ad starts
 * a new load when autoReload is set.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;

import org.json.JSONObject;

public class FacebookInterstitialAd extends BaseAd {


    private String placementId;
    /**
     * Checked once in the constructor and never again, so installing the app later has no effect
     * on this object.
     */
    private boolean facebookInstalled;
    private InterstitialAd interstitialAd;
    private boolean loading = false;
    /**
     * Allows one retry after a network error; a successful load resets it to 0.
     */
    private int errorRetryCount = 0;
    private boolean showing = false;
    private boolean autoReload;

    public FacebookInterstitialAd(Context context, String placementId, boolean autoReload) {
        this.context = context;
        this.placementId = placementId;
        this.facebookInstalled = AdUtils.isFacebookInstalled(context);
        this.autoReload = autoReload;
        initAd();
    }

    /**
     * Called only from the constructor; unlike the AdMob ad, neither load nor reload rebuilds the
     * SDK object.
     */
    private void initAd() {
        interstitialAd = new InterstitialAd(context, placementId);
        interstitialAd.setAdListener(new FacebookAdListener());
        loading = false;
        loadedTime = 0;
        requestTime = 0;
    }

    @Override
    public boolean isLoaded() {
        // A displayed ad counts as loaded until onInterstitialDismissed clears showing.
        if (showing) {
            return true;
        }
        return interstitialAd != null && interstitialAd.isAdLoaded() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        if (showing) {
            return;
        }

        // Without the Facebook app, no request is sent and the group moves to its next ad at once.
        if (facebookInstalled) {
            try {
                loading = true;
                // Every load clears the listener, so a listener set before this call is dropped.
                listener = null;
                interstitialAd.loadAd();
                AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
                // requestTime is stamped after the request; onAdLoaded subtracts it to report the
                // load duration.
                requestTime = System.currentTimeMillis();
                loadedTime = 0;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.logEvent(context, "sdk100_fb_full_ad_load_exception", e.getMessage());
                }
                loading = false;
            }
        } else {
            loadNextInGroup();
        }
    }

    @Override
    public void reload() {
        // Reloads into the same SDK object and honours the showing guard inside load.
        load();
    }

    @Override
    public boolean show() {
        // Goes through isLoaded, so an expired ad is not shown. An exception from the SDK is
        // logged and turned into false.
        if (isLoaded()) {
            try {
                interstitialAd.show();
                return true;
            } catch (Exception e) {
                if (!TextUtils.isEmpty(e.getMessage())) {
                    StatAgent.logEvent(context, "sdk101_fb_full_ad_show_exception", e.getMessage());
                }
                return false;
            }
        }

        return false;
    }

    /**
     * Frees the SDK object but leaves the loading, showing and timestamp fields as they are.
     */
    public void destroy() {
        if (interstitialAd != null) {
            interstitialAd.destroy();
        }
    }

    @Override
    public String getId() {
        return placementId;
    }

    @Override
    public String getAdType() {
        return "full_fb";
    }

    @Override
    public boolean isReloadable() {
        // Reports that this ad type is not reloadable, whatever reload does.
        return false;
    }

    // True while a recent load error still locks this placement.
    @Override
    public boolean isLoadLocked() {
        // Reads the "facebook" entry of the remote "ad_load_error_limits" object; if either is
        // missing, the ad is never locked.
        JSONObject banAdObj = FirebaseConfigManager.getRemoteJsonObject("ad_load_error_limits");
        if (banAdObj == null) {
             return false;
        }

        JSONObject adObject = banAdObj.optJSONObject("facebook");
        if (adObject == null) {
            return false;
        }

        // Four failure keys, written by onError as placement id + "/" + error code, are checked in
        // order, and the first active lock returns true. Example: lock_secs_server_error 300 and a
        // server error 60 s ago gives 60 < 300, so the ad is locked. A missing key reads as 0 and
        // never locks.
        long lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/1002", 0);
        int limitSecs = adObject.optInt("lock_secs_frequent_load", 0);

        long timeSpan = System.currentTimeMillis() - lastFailureTime;
        if (timeSpan / 1000 < limitSecs) {
            return true;
        }

        lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.SERVER_ERROR_CODE, 0);
        limitSecs = adObject.optInt("lock_secs_server_error", 0);

        timeSpan = System.currentTimeMillis() - lastFailureTime;
        if (timeSpan / 1000 < limitSecs) {
            return true;
        }

        lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.NO_FILL_ERROR_CODE, 0);
        limitSecs = adObject.optInt("lock_secs_no_fill", 0);

        timeSpan = System.currentTimeMillis() - lastFailureTime;
        if (timeSpan / 1000 < limitSecs) {
            return true;
        }

        lastFailureTime = AdUtils.getSdkPrefs(context).getLong(getId() + "/" + AdError.INTERNAL_ERROR_CODE, 0);
        limitSecs = adObject.optInt("lock_secs_internal_error", 0);

        timeSpan = System.currentTimeMillis() - lastFailureTime;
        return timeSpan / 1000 < limitSecs;
    }

    private class FacebookAdListener implements InterstitialAdListener {
        @Override
        public void onInterstitialDisplayed(Ad ad) {
            // showing and the shared full-screen flag are set here; the show itself is reported
            // from onLoggingImpression.
            showing = true;
            AdConfigManager.fullAdShowing = true;

            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onInterstitialDismissed(Ad ad) {
            // Setting loadedTime to 0 marks the ad as used up; showing and the shared flag are
            // cleared before listeners run.
            loadedTime = 0;
            showing = false;
            AdConfigManager.fullAdShowing = false;

            reportClose(FacebookInterstitialAd.this);
            if (listener != null) {
                listener.onClose();
            }

            if (autoReload) {
                if (listener != null) {
                    listener.onAdReloading(FacebookInterstitialAd.this);
                }
                load();
            }
            // Cleared after every close, so one listener covers at most one display; load has
            // already cleared it when autoReload ran.
            listener = null;
        }

        @Override
        public void onError(Ad ad, AdError adError) {
            // Every error is reported first, including one that will be retried.
            reportLoadFail(FacebookInterstitialAd.this, adError.getErrorCode());

            // A network error retries once and returns without notifying anyone. When the retry
            // budget is spent it falls through with no time stored. Every other code stores its
            // failure time for isLoadLocked.
            if (adError.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
                if (errorRetryCount < 1) {
                    errorRetryCount++;
                    load();
                    return;
                }
            } else {
                AdUtils.getSdkPrefs(context).edit().putLong(getId() + "/" + adError.getErrorCode(), System.currentTimeMillis()).apply();
            }

            // On final failure, loading is cleared, the listener is told, and the next ad in the
            // group is tried.
            loading = false;
            if (listener != null) {
                listener.onError();
            }
            loadNextInGroup();
        }

        @Override
        public void onAdLoaded(Ad ad) {
            // The reported duration is the time between load's requestTime and this callback; the
            // retry budget is reset.
            loadedTime = System.currentTimeMillis();
            reportLoaded(FacebookInterstitialAd.this, loadedTime - requestTime);
            errorRetryCount = 0;
            loading = false;

            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onAdClicked(Ad ad) {
            reportClick(FacebookInterstitialAd.this);

            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onLoggingImpression(Ad ad) {
            // The show is counted when the SDK logs an impression, not when
            // onInterstitialDisplayed fires.
            reportShowDefault(FacebookInterstitialAd.this);
        }
    }
}
