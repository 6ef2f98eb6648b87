package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;

import co.mellevel.lib.ConnectCallback;
import co.mellevel.lib.model.ServerInfo;

// Asks for the VPN consent when a connect started from this page needs it.
class SubscriptionConnectListener implements ConnectCallback {
    final SubscriptionActivity activity;

    SubscriptionConnectListener(SubscriptionActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onIntent(Intent intent) {
        try {
            activity.startActivityForResult(intent, 100);
        } catch (Exception e) {
            activity.showUnsupportedDialog();
        }
        activity.vpnManager.logEvent("vpn_4_vpn_auth_show");
    }

    @Override
    public void onConnected(ServerInfo server) {
    }

    @Override
    public long getConnectedDelay(ServerInfo serverInfo) {
        return 0;
    }

    @Override
    public void onConnecting(ServerInfo serverInfo) {
    }

    @Override
    public boolean isServerValid(ServerInfo serverInfo) {
        return true;
    }

    @Override
    public void onDisconnected(ServerInfo serverInfo) {
    }

    @Override
    public void onFailed(int errorCode, String message) {
    }

    @Override
    public boolean onErrorHandled(int port, String protocol) {
        return true;
    }

    @Override
    public void onServersReady() {
    }

    @Override
    public void onReconnecting() {
    }
}
