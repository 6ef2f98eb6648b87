/*
 * Called once a VIP order is verified. It sets the global VIP flag, hides MainActivity's VIP
 * entrance and updates the stored user type.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;

import app.vpn.util.AppUtils;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class MainVipOrderListener extends VipOrderVerifiedReceiver.Callback<Activity> {
    final MainActivity mainActivity;

    MainVipOrderListener(MainActivity activity, Activity hostActivity) {
        super(hostActivity);
        this.mainActivity = activity;
    }

    @Override
    public void onVipVerified() {
        AppFlags.isVip = true;
        mainActivity.hideVipEntrance();
        AppUtils.updateUserType(mainActivity.context);
    }
}
