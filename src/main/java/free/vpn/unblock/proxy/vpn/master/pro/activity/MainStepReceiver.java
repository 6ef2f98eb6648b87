/*
 * Turns connection-step broadcasts into MainActivity updates. Activation success refreshes the VIP
 * state: a VIP user gets the entrance hidden and the user type updated, while a non-VIP user
 * without a product ID has billing disconnected. A fetched server list picks the next server into
 * currentNode. A user-info refresh for a VIP either restarts a running server fetch or reports
 * connect preparation.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import app.vpn.util.AppUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

import java.io.Serializable;

class MainStepReceiver extends BroadcastReceiver {
    final MainActivity mainActivity;

    MainStepReceiver(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // Steps are matched by reference against the ConnectStep constants, and any step that is
        // not listed is ignored.
        Serializable step = intent.getSerializableExtra("step");
        if (step == ConnectStep.STEP_ACTIVATE_SUCCESS) {
            AppFlags.isVip = ServerCache.isVip();
            if (AppFlags.isVip) {
                mainActivity.hideVipEntrance();
                AppUtils.updateUserType(context);
            } else {
                if (ServerCache.userInfo != null && TextUtils.isEmpty(ServerCache.userInfo.getVipInfo().getProductId())) {
                    // The billing agent is created on first need, so that disconnect always has an
                    // instance to act on.
                    if (mainActivity.billingAgent == null) {
                        mainActivity.billingAgent = BillingAgent.getInstance(mainActivity);
                    }
                    mainActivity.billingAgent.disconnect();
                }
            }
        } else if (step == ConnectStep.STEP_GET_SERVER_SUCCESS) {
            mainActivity.currentNode = mainActivity.vpnManager.findNextServer(null);
        } else if (step == ConnectStep.STEP_REFRESH_USER_INFO && ServerCache.isVip()) {
            // Restarts a fetch already in progress instead of reporting that the connection is
            // being prepared.
            if (ServerFetcher.isRunning()) {
                ServerFetcher.requestRestart();
            } else {
                VpnManager.getInstance(context).reportConnectPrepare(true);
            }
        }
    }
}
