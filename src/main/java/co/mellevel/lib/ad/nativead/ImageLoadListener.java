/*
 * Receives the bitmap an image load produced for a native ad.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadListener {
    void onImageLoaded(NativeAdBase ad, Bitmap result);
}
