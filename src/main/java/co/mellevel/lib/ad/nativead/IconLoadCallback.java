/*
 * Handles the result of an icon image load for a NativeAdBase, mirroring CoverLoadCallback. On
 * success it stores the bitmap and notifies the icon listener. For a HomeNativeAd it also logs an
 * event and saves the bitmap to path when one is given. It reports the ad loaded only once the
 * cover has also loaded. On failure a home ad reports an error, while other ads get a bundled
 * default icon.
 */
package co.mellevel.lib.ad.nativead;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;

import co.mellevel.lib.ad.DrawableIds;
import co.mellevel.lib.ad.image.ImageLoadCallback;
import co.mellevel.lib.stat.StatAgent;

import java.io.FileOutputStream;

class IconLoadCallback implements ImageLoadCallback {
    final NativeAdBase host;
    final String path;

    IconLoadCallback(NativeAdBase host, String path) {
        this.host = host;
        this.path = path;
    }

    @Override
    public void onSuccess(Bitmap bitmap) {
        host.iconBitmap = bitmap;
        host.iconLoaded = true;
        if (host.iconListener != null) {
            host.iconListener.onImageLoaded(host, bitmap);
        }

        if (host instanceof HomeNativeAd) {
            StatAgent.logEvent(host.context, "sdk101_home_app_pic_load_success");
            if (!TextUtils.isEmpty(path)) {
                try {
                    FileOutputStream out = new FileOutputStream(path);
                    // The format follows the path's ending, at full quality: ".png" gives PNG,
                    // ".webp" gives WEBP, and anything else gives JPEG.
                    if (path.endsWith("png")) {
                        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    } else if (path.endsWith("webp")) {
                        bitmap.compress(Bitmap.CompressFormat.WEBP, 100, out);
                    } else {
                        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                    }
                    out.flush();
                    out.close();
                } catch (Exception e) {
                }
            }
            if (host.coverLoaded && host.listener != null) {
                host.listener.onAdLoaded();
            }
        }
    }

    @Override
    public void onFailure() {
        host.iconLoaded = false;

        if (host instanceof HomeNativeAd) {
            if (host.listener != null) {
                host.listener.onError();
            }
            return;
        }

        // iconListener still receives a bitmap after a failed load, while iconLoaded stays false.
        host.iconBitmap = BitmapFactory.decodeResource(host.context.getResources(), DrawableIds.ad_load_icon);
        if (host.iconListener != null) {
            host.iconListener.onImageLoaded(host, host.iconBitmap);
        }
    }
}
