/*
 * Static helpers over Glide that load a URL either into an ImageLoadCallback or straight into an
 * ImageView. The public methods pick a RequestManager tied to a Fragment or a Context, and private
 * helpers build the Bitmap request on it.
 */
package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

public class ImageLoader {

    public static void loadFromFragment(Fragment fragment, String url, ImageLoadCallback callback) {
        // Glide.with(fragment) ties the request to the fragment's lifecycle rather than the app
        // context's.
        loadWithManager(Glide.with(fragment), url, callback);
    }

    public static void loadFromContext(Context context, String url, ImageLoadCallback callback) {
        loadWithManager(Glide.with(context), url, callback);
    }

    /**
     * Requests the URL as a Bitmap and hands the result to a BitmapTarget, which passes success or
     * failure on to the callback.
     */
    private static void loadWithManager(RequestManager requestManager, String url, ImageLoadCallback callback) {
        RequestBuilder<Bitmap> request = requestManager.asBitmap();
        request.load(url);
        request.into(new BitmapTarget(callback));
    }

    public static void displayFromContext(Context context, String url, ImageView imageView, int errorRes) {
        // A null context ends the call quietly; the image view is left untouched.
        if (context == null) {
            return;
        }
        displayWithManager(Glide.with(context), url, imageView, errorRes);
    }

    private static void displayWithManager(RequestManager requestManager, String url, ImageView imageView, int errorRes) {
        // An errorRes of 0 or less means no error drawable. A positive resource id is shown in the
        // view if loading fails.
        if (errorRes <= 0) {
            RequestBuilder<Bitmap> request = requestManager.asBitmap();
            request.load(url);
            request.into(imageView);
        } else {
            RequestBuilder request = requestManager.asBitmap();
            request.load(url);
            ((RequestBuilder) request.error(errorRes)).into(imageView);
        }
    }
}
