/*
 * Sets the splash root view's background to a loaded bitmap, or to the bundled bg_splash2 drawable
 * when loading fails.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import co.mellevel.lib.ad.image.ImageLoadCallback;

import com.freevpn.vpnprivate.vpnmaster.R;

class SplashBackgroundCallback implements ImageLoadCallback {
    final SplashFragment fragment;

    SplashBackgroundCallback(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Bitmap result) {
        // Building the drawable with the fragment's resources scales the bitmap for the screen
        // density.
        BitmapDrawable background = new BitmapDrawable(fragment.getResources(), result);
        fragment.rootView.setBackground(background);
    }

    @Override
    public void onFailure() {
        fragment.rootView.setBackgroundResource(R.drawable.bg_splash2);
    }
}
