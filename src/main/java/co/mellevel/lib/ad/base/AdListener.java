/*
 * Callback interface through which an ad reports load, display, click, error and close events.
 */
package co.mellevel.lib.ad.base;

public interface AdListener {

    void onAdShown();

    void onAdLeftApplication();

    void onAdReloading(BaseAd ad);

    void onError();

    void onClick();

    void onAdLoaded();

    void onClose();

}
