/*
 * Image callback that puts the owner's cached iconBitmap into the bound icon view once loading
 * finishes. The bitmap argument is ignored, and nothing happens after the owner's ad or view has
 * been cleared.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.widget.ImageView;

class AdmobIconImageCallback implements ImageLoadListener {
    private final AdmobNativeAd owner;
    private final ImageView imageView;

    AdmobIconImageCallback(AdmobNativeAd owner, ImageView imageView) {
        this.owner = owner;
        this.imageView = imageView;
    }

    @Override
    public void onImageLoaded(NativeAdBase ad, Bitmap bitmap) {
        if (owner.unifiedNativeAd != null && owner.adView != null) {
            imageView.setImageBitmap(owner.iconBitmap);
        }
    }
}
