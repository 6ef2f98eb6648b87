/*
 * Notified with the ready bitmap for the given native ad.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;

public interface ImageLoadCallback {
    void onImageReady(NativeAdBase ad, Bitmap bitmap);
}
