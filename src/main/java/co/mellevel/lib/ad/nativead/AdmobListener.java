/*
 * Forwards AdMob ad events for an AdmobNativeAd to its owner's state, reporting hooks and current
 * listener. Load callbacks clear owner.loading. A failure moves on to the next ad in the group,
 * and a click swaps the call-to-action button for the forwarding progress indicator.
 */
package co.mellevel.lib.ad.nativead;

import android.view.View;
import android.widget.TextView;

import co.mellevel.lib.ad.AdViewIds;
import co.mellevel.lib.ad.helper.AdUtils;

import com.google.android.gms.ads.AdListener;

import java.util.HashMap;
import java.util.Map;

class AdmobListener extends AdListener {
    private final AdmobNativeAd owner;

    AdmobListener(AdmobNativeAd owner) {
        this.owner = owner;
    }

    @Override
    public void onAdFailedToLoad(int errorCode) {
        super.onAdFailedToLoad(errorCode);
        owner.loading = false;
        owner.reportLoadFail(owner, errorCode);
        if (owner.listener != null) {
            owner.listener.onError();
        }

        owner.loadNextInGroup();
    }

    @Override
    public void onAdClicked() {
        super.onAdClicked();
        owner.reportClick(owner);
        if (owner.listener != null) {
            owner.listener.onClick();
        }

        // show the forwarding progress and hide the call-to-action button
        if (owner.adView != null) {
            owner.adView.findViewById(AdViewIds.progressForwarding).setVisibility(View.VISIBLE);
            TextView callToAction = owner.adView.findViewById(AdViewIds.ad_call_to_action);
            // The call-to-action view's tag selects how it is hidden: no tag or "INVISIBLE" keeps
            // its space, "GONE" removes it, and any other tag leaves it visible.
            if (callToAction.getTag() == null) {
                callToAction.setVisibility(View.INVISIBLE);
            } else if (callToAction.getTag().toString().equalsIgnoreCase("INVISIBLE")) {
                callToAction.setVisibility(View.INVISIBLE);
            } else if (callToAction.getTag().toString().equalsIgnoreCase("GONE")) {
                callToAction.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onAdLeftApplication() {
        super.onAdLeftApplication();
        if (owner.listener != null) {
            owner.listener.onAdLeftApplication();
        }
    }

    @Override
    public void onAdLoaded() {
        super.onAdLoaded();
        owner.loading = false;
        owner.loadedTime = System.currentTimeMillis();
        // -1 is passed as the load time here; a duration is logged below only for splash groups.
        owner.reportLoaded(owner, -1L);

        // Only groups whose key contains "splash" log the load time, for example requestTime 5000
        // and loadedTime 5420 give 420 ms passed through AdUtils.formatLoadTime.
        if (owner.getGroupKey().contains("splash")) {
            Map<String, String> params = new HashMap<>(2, 1f);
            params.put("millis", AdUtils.formatLoadTime(owner.loadedTime - owner.requestTime));
            AdUtils.logEvent(owner.context, "app_splash_ad_loaded_millis", params);
        }

        if (owner.listener != null) {
            owner.listener.onAdLoaded();
        }
    }
}
