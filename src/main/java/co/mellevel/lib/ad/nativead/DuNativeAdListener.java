/*
 * Forwards DuNativeAd callbacks to its DuNativeAdLoader. Successful loads record latency, clear
 * stale bitmaps and fill the ad fields before notifying. Clicks are reported and forwarded. Errors
 * report the code, notify, then move the loader to the next ad in its group.
 */
package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.helper.AdUtils;

import com.calvanor.nill.AdError;
import com.calvanor.nill.DuAdListener;
import com.calvanor.nill.DuNativeAd;

import java.util.HashMap;
import java.util.Map;

class DuNativeAdListener implements DuAdListener {
    final DuNativeAdLoader loader;

    DuNativeAdListener(DuNativeAdLoader loader) {
        this.loader = loader;
    }

    @Override
    public void onAdLoaded(DuNativeAd ad) {
        loader.loadedTime = System.currentTimeMillis();
        // Latency is loadedTime minus the requestTime set in load().
        loader.reportLoaded(loader, loader.loadedTime - loader.requestTime);
        if (loader.getGroupKey().contains("splash")) {
            Map<String, String> map = new HashMap<>(2, 1.0f);
            map.put("millis", AdUtils.formatLoadTime(loader.loadedTime - loader.requestTime));
            AdUtils.logEvent(loader.context, "app_splash_ad_loaded_millis", map);
        }
        loader.loading = false;
        loader.iconBitmap = null;
        loader.coverBitmap = null;

        // fillFields starts the icon and cover downloads, so onAdLoaded below fires before those
        // images arrive.
        loader.fillFields();
        if (loader.listener != null) {
            loader.listener.onAdLoaded();
        }
    }

    @Override
    public void onClick(DuNativeAd ad) {
        loader.reportClick(loader);
        if (loader.listener != null) {
            loader.listener.onClick();
        }
    }

    @Override
    public void onError(DuNativeAd ad, AdError e) {
        loader.reportLoadFail(loader, e.getErrorCode());
        loader.loading = false;
        if (loader.listener != null) {
            loader.listener.onError();
        }
        loader.loadNextInGroup();
    }
}
