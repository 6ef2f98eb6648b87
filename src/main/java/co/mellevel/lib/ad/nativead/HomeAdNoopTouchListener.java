/*
 * Touch listener that returns false for every event, so touches are never consumed and the view
 * handles them normally.
 */
package co.mellevel.lib.ad.nativead;

import android.view.MotionEvent;
import android.view.View;

class HomeAdNoopTouchListener implements View.OnTouchListener {
    final HomeNativeAd home;

    HomeAdNoopTouchListener(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        return false;
    }
}
