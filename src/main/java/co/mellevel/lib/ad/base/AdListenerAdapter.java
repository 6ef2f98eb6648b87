package co.mellevel.lib.ad.base;

public abstract class AdListenerAdapter implements AdListener2 {

    @Override
    public void onAdRequested() {

    }

    @Override
    public void onAdShown() {

    }

    @Override
    public void onAdLoaded(BaseAd baseAd) {

    }

    @Override
    public void onError() {

    }

    @Override
    public void onClick() {

    }

    @Override
    public void onAdRewarded() {

    }

    @Override
    public void onClose() {

    }
}
