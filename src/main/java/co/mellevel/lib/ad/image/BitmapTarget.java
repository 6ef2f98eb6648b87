package co.mellevel.lib.ad.image;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

final class BitmapTarget extends com.bumptech.glide.f.a.c_2<Bitmap> {
    final ImageLoadCallback callback;

    BitmapTarget(ImageLoadCallback callback) {
        super();
        this.callback = callback;
    }

    @Override
    public void c(Drawable errorDrawable) {
        if (callback != null) {
            callback.onFailure();
        }
    }

    @Override
    public void a(Bitmap resource, com.bumptech.glide.f.b.b_2<? super Bitmap> transition) {
        if (callback != null) {
            callback.onSuccess(resource);
        }
    }

    @Override
    public void b(Drawable placeholder) {

    }
}
