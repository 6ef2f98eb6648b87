/*
 * Supplies empty bodies for the AdListener callbacks shown, so a subclass overrides only the
 * events it handles and the rest do nothing.
 */
package co.mellevel.lib.ad.base;

public abstract class AdListenerAdapter implements AdListener {

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdLeftApplication() {

    }

    @Override
    public void onAdReloading(BaseAd baseAd) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onClick() {

    }

    @Override
    public void onAdLoaded() {

    }

    @Override
    public void onClose() {

    }
}
