package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.AdPresenter;

public class HomeInterstitialAd extends AdPresenter {
    private boolean showing;

    public HomeInterstitialAd(Context context, String placement) {
        super(context, placement);
    }

    @Override
    public boolean isValid() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("ad_placement", getGroupKey());
        try {
            context.startActivity(intent);
            return true;
        } catch (Throwable e) {
            return false;
        }
    }

    public void setShowing(boolean showing) {
        this.showing = showing;
    }

    @Override
    public boolean isShowing() {
        return showing || super.isShowing();
    }

    @Override
    public String getPlacement() {
        return "full_home";
    }
}
