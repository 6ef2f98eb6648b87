/*
 * Receives the loaded UnifiedNativeAd, stores it on the owner, and starts image downloads through
 * the owner's loadCover and loadIcon. Only ads whose video controller reports no video content get
 * a cover URL, taken from the first image. The icon is fetched whenever the ad provides one.
 */
package co.mellevel.lib.ad.nativead;

import com.google.android.gms.ads.formats.NativeAd;
import com.google.android.gms.ads.formats.UnifiedNativeAd;

import java.util.List;

class AdmobLoadedListener implements UnifiedNativeAd.OnUnifiedNativeAdLoadedListener {
    private final AdmobNativeAd owner;

    AdmobLoadedListener(AdmobNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onUnifiedNativeAdLoaded(UnifiedNativeAd unifiedNativeAd) {
        owner.unifiedNativeAd = unifiedNativeAd;
        if (owner.isImageOnlyAd(unifiedNativeAd)) {
            List<NativeAd.Image> images = unifiedNativeAd.getImages();
            if (images != null && !images.isEmpty()) {
                owner.coverUrl = images.get(0).getUri().toString();
                owner.loadCover();
            }
        }

        if (unifiedNativeAd.getIcon() != null) {
            owner.iconUrl = unifiedNativeAd.getIcon().getUri().toString();
            owner.loadIcon();
        }
    }
}
