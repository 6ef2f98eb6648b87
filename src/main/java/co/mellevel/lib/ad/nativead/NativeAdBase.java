/*
 * Shared state and image loading for native ad sources. After a load, subclasses fill the text and
 * URL fields and call loadIcon and loadCover. These fetch each non-empty URL through ImageLoader
 * with the application context. Results go to IconLoadCallback and CoverLoadCallback, which set
 * the bitmaps and flags below.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.image.ImageLoader;

import java.util.List;

public abstract class NativeAdBase extends BaseAd {
    public String title;
    public String body;
    public String iconUrl;
    public String coverUrl;
    public Bitmap iconBitmap;
    public Bitmap coverBitmap;
    public float rating;
    public String callToAction;

    ImageLoadListener iconListener;
    ImageLoadListener coverListener;

    /**
     * Written by the image callbacks; for a home ad, each callback checks the other flag to decide
     * whether both images are ready.
     */
    volatile boolean coverLoaded;
    volatile boolean iconLoaded;

    void loadIcon() {
        loadIconImage(null);
    }

    void loadCover() {
        loadCoverImage(null);
    }

    public void setIconListener(ImageLoadListener listener) {
        iconListener = listener;
    }

    void loadIconImage(String path) {
        // With an empty URL no load starts and no callback runs, so iconLoaded keeps its previous
        // value.
        if (!TextUtils.isEmpty(this.iconUrl)) {
            ImageLoader.loadFromContext(context.getApplicationContext(), this.iconUrl, new IconLoadCallback(this, path));
        }
    }

    void loadCoverImage(final String path) {
        if (!TextUtils.isEmpty(this.coverUrl)) {
            ImageLoader.loadFromContext(context.getApplicationContext(), this.coverUrl, new CoverLoadCallback(this, path));
        }
    }

    public void setCoverListener(ImageLoadListener listener) {
        this.coverListener = listener;
    }

    public abstract void registerView(View view);

    public abstract void registerViewWithList(View view , List<View> clickables);

    public abstract void unregisterView();
}
