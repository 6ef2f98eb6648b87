/*
 * Receives the result of an ImageLoader bitmap load: the bitmap, or a failure.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;

public interface ImageLoadCallback {

    void onSuccess(Bitmap bitmap);

    void onFailure();

}
