package co.mellevel.lib.ad.image;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.j;
import com.bumptech.glide.l;

public class ImageLoader {

    public static void loadFromFragment(Fragment fragment, String url, ImageLoadCallback callback) {
        loadWithManager(com.bumptech.glide.c_2.a(fragment), url, callback);
    }

    public static void loadFromContext(Context context, String url, ImageLoadCallback callback) {
        loadWithManager(com.bumptech.glide.c_2.b(context), url, callback);
    }

    private static void loadWithManager(l requestManager, String url, ImageLoadCallback callback) {
        j<Bitmap> request = requestManager.a();
        request.a(url);
        request.a(new BitmapTarget(callback));
    }

    public static void displayFromContext(Context context, String url, ImageView imageView, int errorRes) {
        if (context == null) {
            return;
        }
        displayWithManager(com.bumptech.glide.c_2.b(context), url, imageView, errorRes);
    }

    private static void displayWithManager(l requestManager, String url, ImageView imageView, int errorRes) {
        if (errorRes <= 0) {
            j<Bitmap> request = requestManager.a();
            request.a(url);
            request.a(imageView);
        } else {
            j request = requestManager.a();
            request.a(url);
            ((j) request.a(errorRes)).a(imageView);
        }
    }
}
