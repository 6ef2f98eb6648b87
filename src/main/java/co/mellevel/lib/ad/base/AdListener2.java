package co.mellevel.lib.ad.base;

public interface AdListener2 {

    void onAdRequested();

    void onAdShown();

    void onAdLoaded(BaseAd ad);

    void onError();

    void onClick();

    void onAdRewarded();

    void onClose();

}
