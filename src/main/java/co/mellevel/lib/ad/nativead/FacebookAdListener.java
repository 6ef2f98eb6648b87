/*
 * Forwards Facebook AdListener callbacks to its FacebookNativeAdLoader. Loads record latency and
 * fill fields before notifying. On a network failure, errors retry once. Other errors store a
 * per-code timestamp that isLoadLocked reads, then notify and move to the next ad in the group.
 * Impressions are reported as shows.
 */
package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.helper.AdUtils;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdListener;

import java.util.HashMap;
import java.util.Map;

class FacebookAdListener implements AdListener {
    final FacebookNativeAdLoader loader;

    FacebookAdListener(FacebookNativeAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdClicked(Ad ad) {
        loader.reportClick(loader);
        if (loader.listener != null) {
            loader.listener.onClick();
        }
    }

    @Override
    public void onAdLoaded(Ad ad) {
        // retryCount is cleared only here, so once a retry is used, later network errors on this
        // loader skip retrying until a load succeeds.
        loader.retryCount = 0;
        loader.loadedTime = System.currentTimeMillis();
        loader.reportLoaded(loader, loader.loadedTime - loader.requestTime);
        if (loader.getGroupKey().contains("splash")) {
            Map<String, String> map = new HashMap<>(2, 1.0f);
            map.put("millis", AdUtils.formatLoadTime(loader.loadedTime - loader.requestTime));
            AdUtils.logEvent(loader.context, "app_splash_ad_loaded_millis", map);
        }
        loader.loading = false;
        loader.iconBitmap = null;
        loader.coverBitmap = null;

        loader.fillFields();
        if (loader.listener != null) {
            loader.listener.onAdLoaded();
        }
    }

    @Override
    public void onError(Ad ad, AdError e) {
        loader.reportLoadFail(loader, e.getErrorCode());
        if (e.getErrorCode() == AdError.NETWORK_ERROR_CODE) {
            // Retry once; other error codes are remembered to lock further loads
            if (loader.retryCount < 1 && loader.retryOnError) {
                loader.retryCount++;
                // Returns without notifying, so the listener sees only the retry's outcome.
                loader.load();
                return;
            }
        } else {
            // The key is "<placement id>/<error code>" and holds the time of the latest such
            // error.
            AdUtils.getSdkPrefs(loader.context).edit().putLong(loader.getId() + "/" + e.getErrorCode(), System.currentTimeMillis()).apply();
        }
        loader.loading = false;
        if (loader.listener != null) {
            loader.listener.onError();
        }
        loader.loadNextInGroup();
    }

    @Override
    public void onLoggingImpression(Ad ad) {
        loader.reportShowDefault(loader);
    }
}
