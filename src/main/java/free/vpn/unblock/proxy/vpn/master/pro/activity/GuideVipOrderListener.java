package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;

import common.app.vpn.base.shared.lib.kit.util.AppUtils;
import common.app.vpn.base.shared.lib.kit.util.SpHelper;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class GuideVipOrderListener extends VipOrderVerifiedReceiver.OrderVerifiedListener<Activity> {
    final GuideContainerActivity activity;

    GuideVipOrderListener(GuideContainerActivity activity, Activity verifyActivity) {
        super(verifyActivity);

        this.activity = activity;
    }

    @Override
    public void onVipVerified() {
        AppFlags.billingDisabled = true;

        AppUtils.markGuideFinished(activity.context);

        AppContext.guideState = 4;

        activity.finishToMain();
        activity.openVipWelcome();
        SpHelper.putBoolean(activity.context, "finished_guide", true);
        activity.finish();
    }
}
