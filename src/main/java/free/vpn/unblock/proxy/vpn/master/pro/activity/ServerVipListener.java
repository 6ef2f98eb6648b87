/*
 * Called once a VIP order is verified on the server list screen. It hides the try-free label if
 * the layout has one, then shows a refreshing toast.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.view.View;

import app.vpn.util.ToastHelper;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.freevpn.vpnprivate.vpnmaster.R;

class ServerVipListener extends VipOrderVerifiedReceiver.Callback<Activity> {

    final ServerListActivity serverListActivity;

    ServerVipListener(ServerListActivity activity, Activity hostActivity) {
        super(hostActivity);
        this.serverListActivity = activity;
    }

    @Override
    public void onVipVerified() {
        // The view lookup is null-checked first because the current layout may not contain the
        // label.
        if (serverListActivity.findViewById(R.id.server_try_free_tv) != null) {
            serverListActivity.findViewById(R.id.server_try_free_tv).setVisibility(View.INVISIBLE);
        }
        ToastHelper.getInstance().show(serverListActivity.context, "Super Monster is refreshing servers");
    }
}
