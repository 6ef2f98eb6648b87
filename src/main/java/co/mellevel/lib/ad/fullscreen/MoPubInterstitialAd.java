/*
 * Wraps a MoPub interstitial for one ad unit behind the BaseAd load and show contract. setActivity
 * must come first: load returns without doing anything while activity is null, and the
 * MoPubInterstitial is created lazily from that activity. load either initializes the MoPub SDK
 * with an SdkInitListener bound to this object or calls loadAd directly. The inner
 * InterstitialListener then updates the loading, shown and timing state from SDK callbacks and
 * forwards each event to the current listener. The static AdConfigManager.fullAdShowing flag is
 * raised while the interstitial is on screen and lowered on dismissal, when autoReload can start
 * the next load.
 */
package co.mellevel.lib.ad.fullscreen;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import co.mellevel.lib.ad.AdConfigManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;

import com.mopub.common.MoPub;
import com.mopub.common.SdkConfiguration;
import com.mopub.mobileads.MoPubErrorCode;
import com.mopub.mobileads.MoPubInterstitial;

public class MoPubInterstitialAd extends BaseAd {
    private String adUnitId;
    private MoPubInterstitial interstitial;
    private Activity activity;
    /**
     * True from a successful interstitial.load call until the SDK reports loaded or failed;
     * cleared again if the request throws.
     */
    private boolean loading = false;
    private boolean autoReload;
    /**
     * Set between onInterstitialShown and onInterstitialDismissed; while it is set, isLoaded
     * reports true and load does nothing.
     */
    private boolean shown = false;

    public MoPubInterstitialAd(Context context, String adUnitId, boolean autoReload) {
        this.context = context;
        this.adUnitId = adUnitId;
        this.autoReload = autoReload;
    }

    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Creates the MoPub interstitial from the held activity, or reuses an existing one, and
     * attaches a fresh listener; loading and both timestamps are zeroed.
     */
    private void setupInterstitial() {
        if (activity == null) return;

        if (interstitial == null) {
            interstitial = new MoPubInterstitial(activity, adUnitId);
        }

        interstitial.setInterstitialAdListener(new InterstitialListener());
        loading = false;
        loadedTime = 0L;
        requestTime = 0L;
    }

    /**
     * Issues the SDK request and stamps requestTime, so onInterstitialLoaded can report loadedTime
     * minus requestTime as the load duration. The listener is cleared before the request, so this
     * load's callbacks reach only a listener attached after this call. If the request throws, for
     * example a NullPointerException when no interstitial exists, loading ends up false and a
     * non-empty exception message is logged as an event.
     */
    final void loadAd() {
        try {
            listener = null;
            interstitial.load();
            loading = true;
            AdUtils.logAdEvent(context, "sdk100_load_", getGroupKey(), getAdType());
            requestTime = System.currentTimeMillis();
            loadedTime = 0L;
        } catch (Exception ex) {
            if (!TextUtils.isEmpty(ex.getMessage())) {
                StatAgent.logEvent(context, "sdk100_mp_full_ad_load_exception", ex.getMessage());
            }
            loading = false;
            ex.printStackTrace();
        }
    }

    @Override
    public boolean isLoaded() {
        // Reports loaded while the ad is on screen, regardless of readiness or expiry.
        if (shown) return true;
        return interstitial != null && interstitial.isReady() && !isExpired();
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        // Does nothing without an activity or while the ad is showing, so a load requested
        // mid-display is dropped.
        if (activity == null || shown) return;
        if (interstitial == null) {
            setupInterstitial();
        }

        // On first use the SDK is initialized and no request is made here; this object is handed
        // to SdkInitListener instead.
        if (!MoPub.isSdkInitialized()) {
            SdkConfiguration sdkConfiguration = new SdkConfiguration.Builder(adUnitId).build();
            MoPub.initializeSdk(context, sdkConfiguration, new SdkInitListener(this));
        } else {
            loadAd();
        }
    }

    @Override
    public void reload() {
        load();
    }

    @Override
    public boolean show() {
        // Returns true whenever isLoaded does, including while the ad is already on screen.
        if (isLoaded()) {
            if (interstitial != null) {
                interstitial.show();
            }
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
        return "full_mp";
    }

    /**
     * Releases the SDK interstitial and the activity; later load calls return early until
     * setActivity is called again.
     */
    public void destroy() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
        activity = null;
    }

    private class InterstitialListener implements MoPubInterstitial.InterstitialAdListener {
        @Override
        public void onInterstitialLoaded(MoPubInterstitial interstitial) {
            loading = false;
            loadedTime = System.currentTimeMillis();
            // Load duration example: requestTime 1000 and this callback at 1850 report 850 ms.
            reportLoaded(MoPubInterstitialAd.this, loadedTime - requestTime);
            if (listener != null) {
                listener.onAdLoaded();
            }
        }

        @Override
        public void onInterstitialFailed(MoPubInterstitial interstitial, MoPubErrorCode errorCode) {
            loading = false;
            reportLoadFail(MoPubInterstitialAd.this, errorCode.getIntCode());
            if (listener != null) {
                listener.onError();
            }
            // After a failure the next ad in the group is tried, after the listener has heard
            // onError.
            loadNextInGroup();
        }

        @Override
        public void onInterstitialShown(MoPubInterstitial interstitial) {
            shown = true;
            // Static flag shared across ads, raised for as long as this interstitial is displayed.
            AdConfigManager.fullAdShowing = true;
            if (listener != null) {
                listener.onAdShown();
            }
        }

        @Override
        public void onInterstitialClicked(MoPubInterstitial interstitial) {
            reportClick(MoPubInterstitialAd.this);
            if (listener != null) {
                listener.onClick();
            }
        }

        @Override
        public void onInterstitialDismissed(MoPubInterstitial interstitial) {
            loadedTime = 0L;
            // shown must be cleared before the reload below, because load returns early while it
            // is true.
            shown = false;
            AdConfigManager.fullAdShowing = false;
            reportClose(MoPubInterstitialAd.this);
            if (listener != null) {
                listener.onClose();
            }

            // With autoReload the listener is told first and load runs next; the listener is then
            // dropped, so callbacks from the reloaded ad go to whichever listener is attached
            // later.
            if (autoReload) {
                if (listener != null) {
                    listener.onAdReloading(MoPubInterstitialAd.this);
                }
                load();
            }
            listener = null;
        }
    }
}
