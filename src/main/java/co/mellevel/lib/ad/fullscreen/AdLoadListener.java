/*
 * Records a loaded ad on the owning AppLovinInterstitialAd, or moves on after a failure. The a
 * method stores the ad and reports the time since requestTime. The b method reports the error
 * code, notifies the listener and passes control to the next ad in the group.
 */
package co.mellevel.lib.ad.fullscreen;

class AdLoadListener implements b.a.d.d_2 {
    final AppLovinInterstitialAd owner;

    AdLoadListener(AppLovinInterstitialAd owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.d.a_2 ad) {
        owner.loadedAd = ad;
        owner.loadedTime = System.currentTimeMillis();
        owner.reportLoaded(owner, owner.loadedTime - owner.requestTime);
        owner.loading = false;

        if (owner.listener != null) {
            owner.listener.onAdLoaded();
        }
    }

    @Override
    public void b(int errorCode) {
        owner.reportLoadFail(owner, errorCode);

        owner.loading = false;
        if (owner.listener != null) {
            owner.listener.onError();
        }
        owner.loadNextInGroup();
    }
}
