/*
 * Installs the ad's click listener on the touched view at ACTION_DOWN and returns false, so the
 * view still processes the touch and delivers the click.
 */
package co.mellevel.lib.ad.nativead;

import android.view.MotionEvent;
import android.view.View;

class HomeAdTouchListener implements View.OnTouchListener {
    final HomeNativeAd home;

    HomeAdTouchListener(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            v.setOnClickListener(home.clickListener);
        }
        return false;
    }
}
