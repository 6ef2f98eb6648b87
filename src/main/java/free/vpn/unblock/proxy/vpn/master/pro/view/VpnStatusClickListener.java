/*
 * Handles clicks on the status view's controls. Any click first hides a visible policy text and,
 * on the first main-page visit, marks the page as shown. It then routes by view id to connect or
 * disconnect, server selection, the trial subscription purchase, or dismissing the connected tips.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import app.ads.helper.ConnectStateManager;
import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivity;

class VpnStatusClickListener implements View.OnClickListener {
    private final VpnStatusView statusView;

    VpnStatusClickListener(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onClick(View v) {
        View policyView = statusView.findViewById(R.id.policy_tv);
        if (policyView != null && policyView.isShown()) {
            policyView.setVisibility(View.GONE);
            // The shown flag is written only when the first-visit check still holds, so repeated
            // clicks do not write it again.
            if (ConnectStateManager.getInstance(statusView.context).isFirstMainPageVisit()) {
                ConnectStateManager.getInstance(statusView.context).markMainPageShown();
            }
        }
        switch (v.getId()) {
            case R.id.connect_iv:
            case R.id.earth_iv:
                if (VpnManager.getInstance(statusView.context).isVpnRunning()) {
                    statusView.onDisconnected();
                } else {
                    // The cast requires the view's context to be MainActivity. Only connect_iv
                    // cancels an attempt in progress; earth_iv calls startVpnConnection even while
                    // connecting.
                    if (((MainActivity) statusView.context).isConnecting && v.getId() == R.id.connect_iv) {
                        VpnManager.getInstance(statusView.context).disconnect();
                    } else {
                        ((MainActivity) statusView.context).startVpnConnection();
                    }
                }
                break;
            case R.id.server_location_tv:
                Intent selectIntent = new Intent(statusView.context, ServerListActivity.class);
                ((Activity) statusView.context).startActivityForResult(selectIntent, 101);
                break;
            case R.id.buy_vip_entrance_layout:
            case R.id.tv_vip_buy_entrance:
                BillingAgent.getInstance((androidx.fragment.app.FragmentActivity) statusView.context).purchase("vpn_sub_1month_trial", "subs");
                AppUtils.logEvent(statusView.context, "vip_home_try_click");
                break;
            case R.id.tv_got_it:
                statusView.connectedTipsLayout.setVisibility(View.GONE);
                // Records when the tips were dismissed, in epoch milliseconds, under
                // "click_known_maintain_ms".
                PrefsHelper.putLong(statusView.context, "click_known_maintain_ms", System.currentTimeMillis());
                break;
        }
    }
}
