/*
 * Shows an "app_return" ad when the user comes back to the app after being away. Pausing an
 * ordinary screen records the pause time in AppContext, marks the app as backgrounded and preloads
 * the ad. Pausing an ad or guide screen only sets inAdActivity, so returning from those screens
 * triggers nothing. On resume, showReturnAd checks the elapsed time, shows a loading dialog, and
 * 1200 ms later dismisses it and shows the ad; native ads are routed to FullNativeAdActivity.
 * register installs the single shared instance on the Application.
 */
package free.vpn.unblock.proxy.vpn.master.pro.core;

import android.app.Activity;
import android.app.Application;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;

import app.ads.helper.AdPreloader;

import app.vpn.util.AppUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.HomeAdActivity;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.fullscreen.HomeInterstitialAd;
import co.mellevel.lib.ad.nativead.AdmobNativeAd;
import co.mellevel.lib.ad.nativead.FacebookNativeAdLoader;
import co.mellevel.lib.ad.nativead.NativeAdBase;
import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.stat.StatAgent;

import com.facebook.ads.AudienceNetworkActivity;
import com.freevpn.vpnprivate.vpnmaster.R;
import com.google.android.gms.ads.AdActivity;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.GuideContainerActivity;

import java.util.HashMap;
import java.util.Map;

public class ReturnAdLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {

    /**
     * This is true when the last paused activity was an ad or guide screen, so closing an ad never
     * starts another return ad.
     */
    private boolean inAdActivity = false;
    private static ReturnAdLifecycleCallbacks sharedInstance;
    /**
     * Only the most recent dialog is kept, and any activity's destruction dismisses it.
     */
    private ProgressDialog loadingDialog;

    public static void register(Application application) {
        // The null check means repeated calls register the callbacks only once.
        if (sharedInstance == null) {
            sharedInstance = new ReturnAdLifecycleCallbacks();
            application.registerActivityLifecycleCallbacks(sharedInstance);
        }
    }

    // Shows a loading dialog and then the return ad when the app comes back after more than 30 seconds
    private void showReturnAd(Activity activity) {
        if (AppContext.getInstance() == null) {
            AppUtils.trackEvent(activity, "null_context_on_return");
            return;
        }

        // A value of 0 means no pause has been recorded yet, which the condition below treats as
        // no return.
        long lastTime = AppContext.getInstance().getLastPauseTime();
        if (activity instanceof ACDataActivity) {
            return;
        }
        // For example, pausing at 100000 ms and resuming at 131000 ms gives 31000 > 30000, so the
        // dialog shows; a gap of exactly 30000 ms does not.
        if (!inAdActivity && lastTime != 0
                && (System.currentTimeMillis() - lastTime) > 30 * 1000) {
            loadingDialog = new ProgressDialog(activity);
            loadingDialog.setMessage(activity.getString(R.string.return_loading));
            loadingDialog.setCanceledOnTouchOutside(false);
            // isDestroyed exists only from API 17, so older versions show the dialog without that
            // check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                if (!activity.isDestroyed()) {
                    loadingDialog.show();
                }
            } else {
                loadingDialog.show();
            }

            // The delayed task keeps using the activity that was resumed, for the dialog, the ad
            // lookup and logging.
            new Handler().postDelayed(() -> {
                if (loadingDialog != null) {
                    try {
                        loadingDialog.dismiss();
                    } catch(Exception e) {
                        Map<String, String> params = new HashMap<>();
                        params.put("errorMsg", e.getMessage());
                        params.put("activity", activity.getClass().getSimpleName());
                        StatAgent.logEvent(activity, "dismiss_dialog", params);
                    }
                    BaseAd ad = AdManager.getAd(activity, "app_return");
                    // adShowing is checked again because it may have changed during the 1200 ms
                    // delay.
                    if (ad != null && !AppFlags.adShowing) {
                        // HomeInterstitialAd takes the plain show() path even though it matches
                        // NativeAdBase.
                        if (ad instanceof NativeAdBase && !(ad instanceof HomeInterstitialAd)) {
                            showFullNativeReturn((NativeAdBase) ad, activity);
                        } else {
                            ad.show();
                        }
                    }
                }
            }, 1200);
        }
    }

    private void showFullNativeReturn(NativeAdBase nativeAd, Activity activity) {
        // Other native ad types are neither shown nor logged here.
        if (nativeAd instanceof AdmobNativeAd || nativeAd instanceof FacebookNativeAdLoader) {
            try {
                FullNativeAdActivity.startPage(activity, "app_return");
            } catch (Exception e) {
                StatAgent.logEvent(activity, "err_show_return_native_ad", "show:" + e);
            }
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
        // If the flow is disabled or an ad is showing, this resume is skipped and the flag is
        // turned back on.
        if (AppFlags.returnFlowEnabled && !AppFlags.adShowing) {
            showReturnAd(activity);
        } else {
            AppFlags.returnFlowEnabled = true;
        }

        // This runs on every resume, whether or not a return ad was attempted.
        AppContext.getInstance().setInBackground(false);
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Ad and guide screens do not count as leaving the app
        if (activity instanceof AudienceNetworkActivity
                || activity instanceof AdActivity
                || activity instanceof HomeAdActivity
                || activity instanceof FullNativeAdActivity
                || activity instanceof MoPubActivity
                || activity instanceof MraidVideoPlayerActivity
                || activity instanceof GuideContainerActivity) {
            inAdActivity = true;
        } else {
            inAdActivity = false;
            AppContext.getInstance().setInBackground(true);
            // ACDataActivity marks the app as backgrounded but records no pause time and triggers
            // no preload.
            if (activity instanceof ACDataActivity) {
                return;
            }
            AppContext.getInstance().setLastPauseTime(System.currentTimeMillis());
            // Preloading at pause gives the ad time to load before the next resume.
            AdPreloader.preload(activity, "app_return");
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // The field is not cleared here, so a pending delayed task still runs and shows the ad.
        if (loadingDialog != null) {
            loadingDialog.dismiss();
        }
    }
}
