/*
 * Reports a click on the owning AppLovinInterstitialAd when its a method fires, then calls the
 * owner's listener onClick if one is set.
 */
package co.mellevel.lib.ad.fullscreen;

class AdClickListener implements b.a.d.b_2 {
    final AppLovinInterstitialAd owner;

    AdClickListener(AppLovinInterstitialAd owner) {
        this.owner = owner;
    }

    @Override
    public void a(b.a.d.a_2 ad) {
        owner.reportClick(owner);
        if (owner.listener != null) {
            owner.listener.onClick();
        }
    }
}
