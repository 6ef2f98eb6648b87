/*
 * Logs a trial success event only when a purchase broadcast reports success while MainActivity is
 * started. Failures and broadcasts received while it is not started are ignored.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import app.vpn.util.AppUtils;

class MainBuyResultReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    MainBuyResultReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (mainActivity.isStarted && intent.getBooleanExtra("play_buy_successful", false)) {
            AppUtils.logEvent(context, "vip_home_try_succ");
        }
    }
}
