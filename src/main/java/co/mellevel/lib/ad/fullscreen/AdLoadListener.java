package co.mellevel.lib.ad.fullscreen;

class AdLoadListener implements b.a.d.d_2 {
    final AppLovinInterstitialAd2 owner;

    AdLoadListener(AppLovinInterstitialAd2 owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.d.a_2 ad) {
        owner.loadedAd = ad;
        owner.loadedTime = System.currentTimeMillis();
        owner.reportLoaded(owner, owner.loadedTime - owner.requestTime);
        owner.loading3 = false;

        if (owner.listener != null) {
            owner.listener.onAdRewarded();
        }
    }

    @Override
    public void b(int i) {
        owner.reportLoadFail(owner, i);

        owner.loading3 = false;
        if (owner.listener != null) {
            owner.listener.onError();
        }
        owner.loadNextInGroup();
    }
}
