/*
 * Runs when a VIP order made in the guide is verified: it turns billing off, marks the guide
 * finished, sets launch stage 4, then opens the main screen and the VIP welcome before finishing
 * the guide activity.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;

import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class GuideVipOrderListener extends VipOrderVerifiedReceiver.OrderVerifiedListener<Activity> {
    final GuideContainerActivity activity;

    GuideVipOrderListener(GuideContainerActivity activity, Activity verifyActivity) {
        // The verifying activity goes to the base receiver listener and is kept apart from the
        // guide activity this class updates.
        super(verifyActivity);

        this.activity = activity;
    }

    @Override
    public void onVipVerified() {
        AppFlags.billingDisabled = true;

        PrefsHelper.putBoolean(activity.context, "finished_guide", true);

        AppContext.launchStage = 4;

        activity.finishToMain();
        activity.openVipWelcome();
        PrefsHelper.putBoolean(activity.context, "finished_guide", true);
        activity.finish();
    }
}
