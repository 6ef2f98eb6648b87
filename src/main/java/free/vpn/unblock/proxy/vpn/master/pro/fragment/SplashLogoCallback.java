/*
 * Shows the loaded bitmap in the splash logo view, falling back to the bundled logo_splash
 * drawable when the image fails to load.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.graphics.Bitmap;

import co.mellevel.lib.ad.image.ImageLoadCallback;

import com.freevpn.vpnprivate.vpnmaster.R;

class SplashLogoCallback implements ImageLoadCallback {
    final SplashFragment fragment;

    SplashLogoCallback(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(Bitmap result) {
        fragment.logoView.setImageBitmap(result);
    }

    @Override
    public void onFailure() {
        fragment.logoView.setImageResource(R.drawable.logo_splash);
    }
}
