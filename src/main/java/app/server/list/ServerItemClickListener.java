/*
 * Handles taps on a server row by looking up the tapped ServerInfo in the adapter's list.
 * Preferred rows open the subscription screen while no ad is showing. Other rows are checked to
 * see whether they can be connected. A connectable pick records the choice in the shared AppFlags
 * fields selectedCountryCode, selectedCountryName and selectedAutoType, which ServerListAdapter reads when it
 * highlights rows, and then hands the server to the adapter's listener. Rows without usable speed
 * data show a refresh toast instead.
 */
package app.server.list;

import android.text.TextUtils;
import android.view.View;

import app.vpn.util.AppUtils;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.SubscriptionActivity;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

import java.util.ArrayList;
import java.util.List;

class ServerItemClickListener implements View.OnClickListener {

    final ServerListAdapter.ServerViewHolder holder;
    final ServerListAdapter adapter;

    ServerItemClickListener(ServerListAdapter.ServerViewHolder holder, ServerListAdapter adapter) {
        this.holder = holder;
        this.adapter = adapter;
    }

    @Override
    public void onClick(View v) {
        // A negative position means the holder is no longer bound to an adapter item, so there is
        // no server to look up.
        if (holder.getAdapterPosition() < 0) return;

        ServerInfo info = adapter.servers.get(holder.getAdapterPosition());

        // This branch runs even when no listener is set; it logs the source and returns before any
        // selection state changes.
        if (info.preferred && !AppFlags.adShowing) {
            String source = info.type == AccountType.CUSTOM ? "server_festival" : "server";
            SubscriptionActivity.start(adapter.context, source, 1);
            AppUtils.logEvent(adapter.context, AppUtils.getFormattedString(adapter.context, R.string.stat_vip_click, source));
            return;
        }

        if (adapter.listener != null) {
            boolean isAutoUnknown = false;
            // the optimal location needs at least one other server with a known speed
            if (info.weight == 2) {
                // The copy drops index 0 on the rule that the weight 2 entry sits first; with only
                // that one entry the copy is empty and isAutoUnknown stays true.
                List<ServerInfo> copyList = new ArrayList<>(adapter.servers);
                copyList.remove(0);
                isAutoUnknown = true;
                for (ServerInfo server : copyList) {
                    if (server.getSpeedLevel() > 0) {
                        isAutoUnknown = false;
                        break;
                    }
                }
            }

            // Two cases are refused and get the refresh toast: an automatic entry with no measured
            // server, and a weight 1 entry whose own speed level is 0 or below.
            if (!isAutoUnknown && !(info.weight == 1 && info.getSpeedLevel() <= 0)) {
                if (!TextUtils.isEmpty(info.countryCode)) {
                    StatAgent.logEvent(adapter.context, "stat_3_4_0_click_server", info.countryCode);
                }
                AppFlags.selectedCountryCode = info.countryCode;
                AppFlags.selectedCountryName = info.countryName;

                // For the automatic entry, selectedAutoType holds the entry's type code, which makes
                // ServerListAdapter highlight that row; any other pick clears it to "" so the
                // concrete server row is highlighted instead.
                if (info.weight == 2) {
                    AppFlags.selectedAutoType = info.type.code;
                    StatAgent.logEvent(adapter.context, "stat_3_4_0_click_server", "auto");
                    // The listener receives the server returned by findNextServer, not the
                    // automatic entry itself.
                    info = VpnManager.getInstance(adapter.context).findNextServer(info);
                } else {
                    AppFlags.selectedAutoType = "";
                }
                adapter.listener.onServerSelected(info);
            } else {
                ToastHelper.getInstance().show(adapter.context, adapter.context.getString(R.string.network_notify_refresh));
            }
        }
    }
}
