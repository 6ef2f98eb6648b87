/*
 * Ad listener whose error callback runs the base handling and then asks the HomeNativeAd to
 * schedule a retry.
 */
package co.mellevel.lib.ad.nativead;

import co.mellevel.lib.ad.base.AdListenerAdapter;

class HomeAdErrorListener extends AdListenerAdapter {
    final HomeNativeAd home;

    HomeAdErrorListener(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public void onError() {
        super.onError();
        home.scheduleRetry();
    }
}
