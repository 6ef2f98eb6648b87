/*
 * Turns two callbacks on the owning AppLovinInterstitialAd into state changes and listener calls:
 * b marks the ad as showing and reports the show, and a reports the close and clears the loaded
 * ad.
 */
package co.mellevel.lib.ad.fullscreen;

class AdDisplayListener implements b.a.d.c_2 {
    final AppLovinInterstitialAd owner;

    AdDisplayListener(AppLovinInterstitialAd owner) {
        this.owner = owner;
    }

    @Override
    public void b(b.a.d.a_2 ad) {
        owner.reportShowDefault(owner);
        owner.showing = true;

        if (owner.listener != null) {
            owner.listener.onAdShown();
        }
    }

    @Override
    public void a(b.a.d.a_2 ad) {
        owner.reportClose(owner);
        // Dropping loadedAd and clearing showing comes before any auto reload, because
        // owner.load() runs on the same owner right after.
        owner.loadedAd = null;
        owner.showing = false;

        if (owner.listener != null) {
            owner.listener.onClose();
        }

        if (owner.autoReload) {
            if (owner.listener != null) {
                owner.listener.onAdReloading(owner);
            }
            owner.load();
        }
    }
}
