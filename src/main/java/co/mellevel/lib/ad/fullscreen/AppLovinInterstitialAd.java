/*
 * Wraps an interstitial ad behind the BaseAd interface. Construction and reload reset the timing
 * fields and loading flag and create a new ad view. load sends a request with the zone id, or with
 * a fixed value when the zone id is empty. show displays either the ad held in loadedAd or, for an
 * empty zone id, the view's own ad. While showing is set, load and reload do nothing.
 */
package co.mellevel.lib.ad.fullscreen;

import android.content.Context;
import android.text.TextUtils;

import b.a.d.o;

import co.mellevel.lib.ad.base.BaseAd;

public class AppLovinInterstitialAd extends BaseAd {
    private String zoneId;
    private com.applovin.adview.c_2 interstitialAd;
    b.a.d.a_2 loadedAd;
    boolean autoReload;
    boolean loading;
    boolean showing;
    private b.a.d.d_2 loadListener = new AdLoadListener(this);
    private b.a.d.b_2 clickListener = new AdClickListener(this);
    private b.a.d.c_2 displayListener = new AdDisplayListener(this);

    public AppLovinInterstitialAd(Context context, String zoneId, boolean autoReload) {
        this.context = context;
        this.zoneId = zoneId;
        this.autoReload = autoReload;
        initAd();
    }

    private void initAd() {
        loading = false;
        loadedTime = 0;
        requestTime = 0;
        interstitialAd = com.applovin.adview.AppLovinInterstitialAd.a(o.a(context), context);
    }

    @Override
    public boolean isLoaded() {
        // True if an ad object is held or the view's a() check passes; the null test keeps a
        // missing view from throwing.
        return loadedAd != null || (interstitialAd != null && interstitialAd.a());
    }

    @Override
    public boolean isLoading() {
        return loading;
    }

    @Override
    public void load() {
        if (showing) {
            return;
        }

        loading = true;
        // Records when the request was made; initAd resets it to 0.
        requestTime = System.currentTimeMillis();
        if (TextUtils.isEmpty(zoneId)) {
            o.a(context.getApplicationContext()).a().a(b.a.d.f.c, loadListener);
        } else {
            o.a(context.getApplicationContext()).a().a(zoneId, loadListener);
        }
    }

    @Override
    public void reload() {
        if (showing) {
            return;
        }

        // initAd runs first so the timestamps and loading flag restart from zero and a new view
        // replaces the old one before the request.
        initAd();
        load();
    }

    @Override
    public boolean show() {
        if (interstitialAd == null) {
            return false;
        }

        // Listeners are attached on every show, before the ad is displayed.
        interstitialAd.a(displayListener);
        interstitialAd.a(clickListener);
        if (loadedAd != null) {
            interstitialAd.a(loadedAd);
            return true;
        } else if (TextUtils.isEmpty(zoneId) && interstitialAd.a()) {
            interstitialAd.show();
            return true;
        }
        return false;
    }

    @Override
    public String getId() {
        return zoneId;
    }

    @Override
    public String getAdType() {
        return "full_applovin";
    }
}
