/*
 * Click handler for a HomeNativeAd view. It launches the advertised app when it is installed.
 * Otherwise, for a package ad it records the click time and content id in the SDK prefs and opens
 * either the tracking URL or the store page. For a URL-only ad it opens the URL. It then reports
 * the click, logs a stat event and notifies the ad listener.
 */
package co.mellevel.lib.ad.nativead;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;

import co.mellevel.lib.ad.fullscreen.HomeInterstitialAd;
import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.stat.StatAgent;

import java.util.HashMap;
import java.util.Map;

class HomeAdClickListener implements View.OnClickListener {
    final HomeNativeAd home;

    HomeAdClickListener(HomeNativeAd home) {
        this.home = home;
    }

    @Override
    public void onClick(View v) {
        // With neither a package nor a URL, the click is ignored, with no report or event.
        if (TextUtils.isEmpty(home.appPkgName) && TextUtils.isEmpty(home.adClickUrl)) {
            return;
        }

        if (!TextUtils.isEmpty(home.appPkgName) && AdUtils.isAppInstalled(home.context, home.appPkgName)) {
            Intent intent = home.context.getPackageManager().getLaunchIntentForPackage(home.appPkgName);
            // Apps without a launch activity give null here; nothing opens, but the click is still
            // reported below.
            if (intent != null) {
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        } else {
            if (!TextUtils.isEmpty(home.appPkgName)) {
                // The keys are the package name (click time) and the package name plus "_id"
                // (content id).
                AdUtils.getSdkPrefs(home.context).edit()
                        .putLong(home.appPkgName, System.currentTimeMillis())
                        .putString(home.appPkgName + "_id", home.contentId)
                        .apply();
                if (home.useTrackUrl) {
                    AdUtils.openUrl(home.context, home.adClickUrl);
                } else {
                    AdUtils.openMarket(home.context, home.appPkgName);
                }
            } else {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(home.adClickUrl));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                v.getContext().startActivity(intent);
            }
        }

        home.reportClick(home);
        Map<String, String> map = new HashMap<>();
        map.put("placement", home.getGroupKey());
        map.put("content_id", home.contentId);
        map.put("stat", home.getGroupKey() + "/" + home.contentId);
        if (home instanceof HomeInterstitialAd) {
            if (home.layoutType != -1) {
                map.put("layout_type", String.valueOf(home.layoutType));
            }
        }
        String homeAppType = AdUtils.getMetaData(home.context, "home_app_type");
        String eventId = "sdk1011_home_app_click";
        if (!TextUtils.isEmpty(homeAppType)) {
            // Example: a home_app_type of "2033" turns the id into "sdk2033_home_app_click".
            eventId = eventId.replace("1011", homeAppType);
        }
        StatAgent.logEvent(home.context, eventId, map);
        if (home.listener != null) {
            home.listener.onClick();
        }
    }
}
