/*
 * Image callback that shows the owner's cached coverBitmap in the ad view's image view when the
 * cover finishes loading. It ignores the bitmap argument and skips the update once the owner's ad
 * or view is cleared.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.widget.ImageView;

import com.google.android.gms.ads.formats.UnifiedNativeAdView;

class AdmobMainImageCallback implements ImageLoadListener {
    private final AdmobNativeAd owner;
    private final UnifiedNativeAdView view;

    AdmobMainImageCallback(AdmobNativeAd owner, UnifiedNativeAdView view) {
        this.owner = owner;
        this.view = view;
    }

    @Override
    public void onImageLoaded(NativeAdBase ad, Bitmap bitmap) {
        if (owner.unifiedNativeAd != null && owner.adView != null) {
            ((ImageView) view.getImageView()).setImageBitmap(owner.coverBitmap);
        }
    }
}
