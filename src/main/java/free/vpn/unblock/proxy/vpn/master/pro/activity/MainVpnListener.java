/*
 * Receives VPN connection callbacks for MainActivity and keeps its state in step: isConnecting,
 * connectState, the current and selected server, and a snapshot of the failure count. Connecting
 * and connected events update the status view unless the activity is stopped, preload ads, and
 * post messages 301, 304 and 302 to the activity's handler. A disconnect chooses what the status
 * view shows from the previous state and whether the failure count changed, then starts a new
 * connection if one was requested after stopping.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.text.TextUtils;

import app.ads.helper.AdPreloader;
import app.ads.helper.ConnectStateManager;
import app.vpn.util.DebugLog;

import co.mellevel.lib.ACVpnService;
import co.mellevel.lib.ConnectCallback;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.vip.billing.BillingAgent;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class MainVpnListener implements ConnectCallback {
    final MainActivity activity;

    MainVpnListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onServersReady() {
        // The current server is cleared when the server list is ready; isServerValid sets it
        // again.
        activity.currentNode = null;
    }

    @Override
    public boolean isServerValid(ServerInfo serverInfo) {
        // Accepts every server and records it as both current and selected.
        activity.currentNode = serverInfo;
        activity.selectedNode = serverInfo;
        return true;
    }

    @Override
    public void onConnecting(ServerInfo serverInfo) {
        activity.isConnecting = true;
        activity.dismissScanDialog();
        if (!activity.isStopped) {
            activity.vpnStatusView.handleMessageCode(102);
        }
        // The native ad is preloaded when a rating prompt may appear or when no rating is due at
        // all.
        if (RateManager.canPromptRate(activity.context, "conn_succ")
                || !RateManager.shouldShowRate(activity.context, "conn_succ")) {
            AdPreloader.preloadWithNetworks(activity.context, "vpn_connected_native", "native_fb");
        }
        // the ads that the connection's outcome shows, loaded while it connects
        activity.handler.sendEmptyMessage(301);
        activity.handler.sendEmptyMessage(304);
        // Failure count at connect start; onDisconnected compares the stored count against it.
        activity.lastFailedTimes = ConnectStateManager.getInstance(activity.context).getFailedTimes();
        activity.connectState = 102;

        // The start event name depends on whether the preferred protocol is ipsec.
        if (TextUtils.equals(VpnManager.getInstance(activity.context).getPreferredProtocol(), "ipsec")) {
            VpnManager.getInstance(activity.context).logEvent("vpn_4_connect_start_ipsec");
        } else {
            VpnManager.getInstance(activity.context).logEvent("vpn_4_connect_start");
        }
    }

    @Override
    public void onConnected(ServerInfo serverInfo) {
        activity.isConnecting = false;
        if (!activity.isStopped) {
            activity.vpnStatusView.handleMessageCode(103);
        }
        ACVpnService.setActivityClass(MainActivity.class);
        // Increments the stored success count, then resets the failure count in storage and in the
        // activity's snapshot.
        ConnectStateManager.getInstance(activity.context).setConnectedSuccCount(ConnectStateManager.getInstance(activity.context).getConnectedSuccCount() + 1);

        ConnectStateManager.getInstance(activity.context).setFailedTimes(0);
        activity.lastFailedTimes = 0;
        activity.connectState = 103;
        AdPreloader.preload(activity.context, "app_exit");
        if (RateManager.canPromptRate(activity.context, "conn_succ")) {
            TaskExecutor.getInstance().execute(() -> AdPreloader.preload(activity.context, "vpn_connected_native"));
        }
        // The billing agent is created on the first connection, and only while billing is enabled;
        // GuideVipOrderListener turns it off after VIP verification.
        if (!AppFlags.billingDisabled && activity.billingAgent == null) {
            activity.billingAgent = BillingAgent.getInstance(activity);
        }
        activity.handler.sendEmptyMessage(302);
    }

    /**
     * The given intent is started for result with request code 100, and the unsupported dialog is
     * shown if starting it throws. Nothing happens while the activity is stopped.
     */
    @Override
    public void onIntent(Intent intent) {
        if (!activity.isStopped) {
            activity.dismissScanDialog();
            try {
                activity.startActivityForResult(intent, 100);
            } catch (Exception e) {
                activity.showUnsupportedDialog();
            }

            activity.vpnManager.logEvent("vpn_4_vpn_auth_show");
        }
    }

    @Override
    public void onReconnecting() {

    }

    @Override
    public void onDisconnected(ServerInfo serverInfo) {
        activity.isConnecting = false;
        int currentFailed = ConnectStateManager.getInstance(activity.context).getFailedTimes();
        DebugLog.log("SWAY", "onDisconnected(): currentFailed=" + currentFailed + "/ lastFailedTimes=" + activity.lastFailedTimes);
        activity.vpnStatusView.hideConnectedAd();
        // After a completed connection (state 103) the status view gets code 101. Otherwise the
        // disconnected view appears only if the failure count is unchanged since connect start:
        // lastFailedTimes 2 and current 2 shows it, while a rise to 3 leaves the view alone.
        if (activity.connectState == 103) {
            activity.vpnStatusView.handleMessageCode(101);
        } else if (currentFailed == activity.lastFailedTimes) {
            activity.vpnStatusView.showDisconnected(false);
        }
        activity.connectState = 101;
        // The flag is cleared before reconnecting, so a connection requested while stopping starts
        // only once.
        if (activity.connectAfterStop) {
            activity.connectAfterStop = false;
            activity.startVpnConnection();
        }
    }

    @Override
    public long getConnectedDelay(ServerInfo serverInfo) {
        // No delay is added before reporting connected.
        return 0;
    }

    @Override
    public void onFailed(int failCode, String reason) {
        activity.isConnecting = false;
        activity.dismissScanDialog();

        activity.vpnStatusView.handleMessageCode(105);
        activity.connectState = 105;
    }

    @Override
    public boolean onErrorHandled(int port, String protocol) {
        // Every error is reported as handled.
        return true;
    }
}
