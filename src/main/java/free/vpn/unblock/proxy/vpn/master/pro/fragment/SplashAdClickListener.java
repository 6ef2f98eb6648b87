/*
 * Handles a click on the splash native ad. It logs the time since the ad appeared and sets
 * adClicked, so the end-of-wait animation will not dismiss the splash. It then swaps the action
 * view for a loading bar and drops the pending countdown message.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.view.View;

import app.vpn.util.AppUtils;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.nativead.NativeAdBase;

import java.util.HashMap;
import java.util.Map;

class SplashAdClickListener extends AdListenerAdapter {
    final SplashFragment fragment;
    final NativeAdBase ad;

    SplashAdClickListener(SplashFragment fragment, NativeAdBase ad) {
        this.fragment = fragment;
        this.ad = ad;
    }

    @Override
    public void onClick() {
        Map<String, String> map = new HashMap<>(2, 1);
        map.put("millis", fragment.formatElapsed(System.currentTimeMillis() - fragment.adShownTime));
        AppUtils.trackEventWithParams(fragment.context, "app_splash_click_ad", map);
        fragment.adClicked = true;
        ad.unregisterView();
        fragment.actionView.setVisibility(View.INVISIBLE);
        fragment.loadingBar.setVisibility(View.VISIBLE);
        // Message 102 starts the countdown in SplashHandler, and clearing the listener stops any
        // further clicks being handled.
        fragment.handler.removeMessages(102);
        ad.setListener(null);
    }
}
