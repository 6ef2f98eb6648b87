/*
 * Glide target that decodes an image as a Bitmap and passes the result to an ImageLoadCallback:
 * onSuccess with the bitmap, or onFailure when loading fails. A null callback is allowed, and the
 * result is then dropped. onLoadCleared does nothing, because no view holds the bitmap here.
 */
package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

final class BitmapTarget extends CustomTarget<Bitmap> {
    final ImageLoadCallback callback;

    BitmapTarget(ImageLoadCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void onLoadFailed(Drawable errorDrawable) {
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void onResourceReady(Bitmap resource, Transition<? super Bitmap> transition) {
        if (callback != null) {
            callback.onSuccess(resource);
        }
    }

    @Override
    public void onLoadCleared(Drawable placeholder) {

    }
}
