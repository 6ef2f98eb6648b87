/*
 * Shows the native home ad full-screen by starting HomeAdActivity with the group key as the
 * "ad_placement" extra. Only an outside setShowing call sets showing. While it is true, isLoaded
 * returns true, and otherwise it uses the native ad's own loaded state.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.content.Intent;

import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.nativead.HomeNativeAd;

public class HomeInterstitialAd extends HomeNativeAd {
    private boolean showing;

    public HomeInterstitialAd(Context context, String adId) {
        super(context, adId);
    }

    @Override
    public boolean show() {
        Intent intent = new Intent(context, HomeAdActivity.class);
        // FLAG_ACTIVITY_NEW_TASK is set because the stored context may not be an Activity, and
        // Android needs this flag to start an activity from a non-Activity context.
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
    public boolean isLoaded() {
        return showing || super.isLoaded();
    }

    @Override
    public String getAdType() {
        return "full_home";
    }
}
