/*
 * Runs the splash sequence as Handler messages; each step posts the next one to fragment.handler.
 * 101 grows the logo clip and, once it is full, sends 103 and 102. 103 polls every 300 ms for a
 * loaded splash ad while the fragment is visible, shows it and starts the countdown. 104 opens the
 * update dialog, 105 fades in the logo unless an ad is ready, and 106 makes the logo visible.
 * Returning false lets the Handler's own handleMessage run as well.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.animation.ObjectAnimator;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import androidx.annotation.NonNull;

import app.ads.helper.SplashAdHelper;
import app.vpn.util.AppUtils;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.ad.nativead.HomeNativeAd;
import co.mellevel.lib.ad.nativead.NativeAdBase;

class SplashHandler implements Handler.Callback {
    final SplashFragment fragment;

    SplashHandler(SplashFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(@NonNull Message msg) {
        switch (msg.what) {
            case 101:
                // Grow the logo clip until it is full, then look for an ad and start the countdown
                if (fragment.clipDrawable.getLevel() >= 10000) {
                    fragment.handler.sendEmptyMessage(103);
                    fragment.handler.sendEmptyMessage(102);
                } else {
                    fragment.clipDrawable.setLevel(fragment.clipDrawable.getLevel() + fragment.logoDelta);
                    fragment.handler.sendEmptyMessageDelayed(101, 4);
                }
                break;
            case 102:
                fragment.startCountdown();
                break;
            case 103:
                try {
                    BaseAd ad = AdManager.getLoadedAd(fragment.context, "splash", false);
                    if (ad != null) {
                        long allowAfter = SplashAdHelper.getSplashDelayMillis("allow_home_ad_at");
                        // This ad type may only be shown once enough time has passed since start
                        if (!(ad instanceof HomeNativeAd)
                                || System.currentTimeMillis() - fragment.startTime > allowAfter) {
                            if (ad instanceof NativeAdBase) {
                                fragment.showAd((NativeAdBase) ad);
                                fragment.adShownTime = System.currentTimeMillis();
                                fragment.startCountdown();
                            }
                            // Once an ad passes the check, polling stops, even if it was not a
                            // NativeAdBase and so was not shown.
                            break;
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // With no usable ad, or after an exception, the poll repeats 300 ms later, but
                // only while the fragment is visible.
                if (fragment.isVisible()) {
                    fragment.handler.sendEmptyMessageDelayed(103, 300);
                }
                break;
            case 104:
                fragment.showUpdateDialog(AppUtils.getUpdateMessage(fragment.context));
                break;
            case 105:
                BaseAd ad = AdManager.getLoadedAd(fragment.context, "splash", false);
                // When a splash ad is already loaded, the logo fade is skipped.
                if (ad != null) {
                    break;
                }

                ObjectAnimator animator = ObjectAnimator.ofFloat(fragment.logoView, View.ALPHA, 0.5f, 1.0f);
                animator.setDuration(SplashAdHelper.getSplashDelayMillis("icon_animation_duration"));
                animator.start();
                break;
            case 106:
                fragment.logoView.setVisibility(View.VISIBLE);
                break;
        }
        return false;
    }
}
