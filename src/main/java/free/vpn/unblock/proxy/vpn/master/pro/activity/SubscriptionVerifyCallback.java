package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

// A verified order turns the plans page into the VIP page.
class SubscriptionVerifyCallback extends VipOrderVerifiedReceiver.Callback<Activity> {
    final SubscriptionActivity activity;

    SubscriptionVerifyCallback(SubscriptionActivity activity, Activity verifyActivity) {
        super(verifyActivity);
        this.activity = activity;
    }

    @Override
    public void onVipVerified() {
        activity.refreshIfVip();
    }
}
