/*
 * Shows the servers for one account type, chosen through the newInstance arguments, as one entry
 * per server area under a title row. buildServerList groups the cached servers by area key and
 * keeps the first of each sorted group. It fills areas with no live server with placeholder
 * entries. onViewCreated and refreshView copy that result into serverList, which the adapter
 * reads, then switch between the list and an empty view. Pulling down or tapping the empty view
 * asks the VPN manager for a new server fetch. Picking an entry returns it to the hosting activity
 * as the result, and non-VIP users may get a trial button pinned at the bottom.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.server.list.ServerAdapterBase;
import app.server.list.ServerListAdapter;
import app.ads.helper.VipPurchaseHelper;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import app.vpn.util.AppUtils;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.vip.billing.BillingAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class ServerListFragment extends BaseFragment implements View.OnClickListener {
    private RecyclerView recyclerView;
    private RelativeLayout emptyView;
    private SwipeRefreshLayout refreshLayout;
    /**
     * Stays FREE unless onCreate finds a "server_type" argument.
     */
    private AccountType serverType = AccountType.FREE;
    private ServerAdapterBase adapter;
    /**
     * The adapter gets this same list instance in onCreate, so it is always cleared and refilled
     * in place, never reassigned; notifyDataSetChanged then redraws it.
     */
    private final List<ServerInfo> serverList = new ArrayList<>();

    /**
     * The type is stored under "server_type", the key onCreate reads back.
     */
    public static ServerListFragment newInstance(AccountType type) {
        Bundle args = new Bundle();
        args.putSerializable("server_type", type);
        ServerListFragment fragment = new ServerListFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Adds the trial button only for non-VIP users who should see a trial and who have cached
     * servers. Its text and background color come from the remote "subscription_config.json". With
     * no config, the default string and the layout's own background are kept. An empty text falls
     * back to the default string. A color value must be in a form Color.parseColor accepts, such
     * as "#RRGGBB".
     */
    private void addTryFreeButton() {
        if (co.mellevel.lib.server.ServerCache.isVip())
            return;

        if (co.mellevel.lib.server.ServerCache.isVip()
                || !VipPurchaseHelper.shouldShowTrial(context)
                || !co.mellevel.lib.server.ServerCache.hasCachedServers(context)) {
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // The view is inflated without attaching, so the FrameLayout params built below decide its
        // placement. rootView must therefore be a ViewGroup.
        View container = inflater.inflate(R.layout.layout_try_free, (ViewGroup) rootView, false);
        TextView vipIcon = container.findViewById(R.id.server_try_free_tv);

        int color = ContextCompat.getColor(context, R.color.colorAction);
        JSONObject config = co.mellevel.lib.stat.a.FirebaseConfigManager.getJsonObjectWithFallback("subscription_config.json");
        if (config == null) {
            vipIcon.setText(R.string.vip_server_try_free);
        } else {
            String hint = config.optString("server_page_button_text");
            vipIcon.setText(TextUtils.isEmpty(hint) ? getString(R.string.vip_server_try_free) : hint);

            String colorValue = config.optString("server_page_button_background");
            if (!TextUtils.isEmpty(colorValue)) {
                color = Color.parseColor(colorValue);
            }
            Drawable background = AppUtils.createRoundedBackground(color);
            vipIcon.setBackground(background);
        }

        // Taps on the container go to onClick.
        container.setOnClickListener(this);
        FrameLayout.LayoutParams param = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        param.gravity = Gravity.BOTTOM;
        // 32dp is kept below the button and 16dp on each side, converted to pixels for the device
        // density.
        param.bottomMargin = AppUtils.dpToPx(context, 32.0F);
        param.leftMargin = param.rightMargin = AppUtils.dpToPx(context, 16.0F);

        ((ViewGroup) rootView).addView(container, param);
    }

    /**
     * Builds the rows the adapter shows. Keys are made from the matching areas, then servers of
     * serverType are grouped under VpnUtils.buildServerKey. Each group is sorted and its first
     * server is taken, while empty groups become placeholder entries. The result is sorted with
     * Netflix entries moved to the front and a title row put at index 0; an empty result stays
     * empty, with no title row.
     */
    private List<ServerInfo> buildServerList() {
        Map<String, List<ServerInfo>> serverMap = new HashMap<>();
        List<String> areaList = VpnUtils.loadServerAreas(context);
        for (String area : areaList) {
            // CUSTOM keeps areas whose name contains neither the FREE nor the VIP code; other
            // types keep areas containing their own code. Both checks are substring matches.
            if (serverType == AccountType.CUSTOM) {
                if (area.contains(AccountType.FREE.code) || area.contains(AccountType.VIP.code))
                    continue;
                serverMap.put(area, new ArrayList<>());
                continue;
            }

            if (area.contains(serverType.code)) {
                serverMap.put(area, new ArrayList<>());
            }
        }

        // The "ipsec" protocol reads cachedServers and every other protocol reads validServers.
        List<ServerInfo> nodeList = TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol()
                , "ipsec")
                ? co.mellevel.lib.server.ServerCache.cachedServers
                : co.mellevel.lib.server.ServerCache.validServers;
        for (ServerInfo info : nodeList) {
            if (info.type != serverType) {
                continue;
            }
            // A server whose key matches no listed area still gets a group of its own here.
            String key = VpnUtils.buildServerKey(info);
            List<ServerInfo> list = serverMap.get(key);
            if (list == null) {
                list = new ArrayList<>();
            }
            list.add(info);
            serverMap.put(key, list);
        }

        for (List<ServerInfo> s : serverMap.values()) {
            // ServerInfo's natural ordering decides which server get(0) picks as the area's entry.
            Collections.sort(s);
        }

        List<ServerInfo> serverList = new ArrayList<>();
        // Stays true only if no group held a live server.
        boolean shouldClear = true;

        // HashMap order is unspecified, so the order shown comes from the sort further down.
        for (String key : serverMap.keySet()) {
            List<ServerInfo> list = serverMap.get(key);
            if (list != null && list.size() > 0) {
                serverList.add(list.get(0));
                shouldClear = false;
            } else {
                // Area without a live server: add a placeholder entry parsed from the key
                ServerInfo info;
                // A key "X:Y" gives a placeholder named X with area Y. "X:vip" gives X with no
                // area, and a key without a colon is used whole as the name.
                String[] ks = key.split(":");
                if (ks.length > 1) {
                    if (!TextUtils.equals(ks[1], "vip")) {
                        info = new ServerInfo(ks[0]);
                        info.area = ks[1];
                    } else {
                        info = new ServerInfo(ks[0]);
                    }
                } else {
                    info = new ServerInfo(key);
                }
                info.preferred = serverType != AccountType.FREE;
                info.type = serverType;
                serverList.add(info);
            }
        }

        // If no area had a live server, the FREE list, or any list for a VIP user, is emptied so
        // the empty view shows. Other users keep the placeholders for non-free types.
        if (shouldClear && (serverType == AccountType.FREE
                || co.mellevel.lib.server.ServerCache.isVip())) {
            serverList.clear();
        }

        Collections.sort(serverList);

        if (serverList.size() != 0) {
            List<ServerInfo> preferredServers = new ArrayList<>();
            for (ServerInfo server : serverList) {
                if (AppUtils.isNetflix(server)) {
                    preferredServers.add(server);
                }
            }
            // Removing and then reinserting at 0 moves the Netflix entries to the top and keeps
            // them in their sorted order.
            serverList.removeAll(preferredServers);
            serverList.addAll(0, preferredServers);

            // Title row shown at the top of the list
            ServerInfo serverTitle = new ServerInfo();
            serverTitle.preferred = serverType != AccountType.FREE;
            serverTitle.type = serverType;
            // Weight 2 together with the type marks this entry as the title row for the adapter.
            serverTitle.weight = 2;
            serverList.add(0, serverTitle);
        }

        return serverList;
    }

    /**
     * Does nothing before the view exists, otherwise rebuilds the list in place. The empty view
     * shows if the list is empty or the RecyclerView is not bound yet.
     */
    public void refreshView() {
        if (rootView == null) {
            return;
        }

        serverList.clear();
        serverList.addAll(buildServerList());
        if (serverList.size() == 0 || recyclerView == null) {
            if (recyclerView != null) {
                recyclerView.setVisibility(View.GONE);
            }
            if (emptyView != null) {
                emptyView.setVisibility(View.VISIBLE);
            }
            // The trial button is found by its text view's id and is hidden while the list is
            // empty.
            View tryFreeView = rootView.findViewById(R.id.server_try_free_tv);
            if (null != tryFreeView && tryFreeView.isShown()) {
                tryFreeView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            if (emptyView != null) {
                emptyView.setVisibility(View.GONE);
            }

            View tryFreeView = rootView.findViewById(R.id.server_try_free_tv);
            // Checking for the existing button stops a second one being added on each refresh.
            if (tryFreeView == null) {
                addTryFreeButton();
            }
        }

        // The adapter is notified in both branches because serverList changed either way.
        if (adapter != null)
            adapter.notifyDataSetChanged();
    }

    @Override
    public void onClick(View v) {
        // A trial tap starts a purchase of the "vpn_sub_1month_trial" subscription and logs an
        // event named for the tab. The VIP and FREE tabs also record the account type in AppFlags,
        // but CUSTOM does not.
        if (v.getId() == R.id.server_try_free_tv) {
            BillingAgent.getInstance(activity).purchase("vpn_sub_1month_trial", "subs");

            if (serverType == AccountType.VIP) {
                String message = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_try");
                AppUtils.logEvent(context, message);
                AppFlags.accountType = AccountType.VIP;
            } else if (serverType == AccountType.CUSTOM) {
                String message = AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_festival_try");
                AppUtils.logEvent(context, message);
            } else if (serverType == AccountType.FREE) {
                String message = AppUtils.getFormattedString(context, R.string.stat_vip_click, "free_try");
                AppUtils.logEvent(context, message);
                AppFlags.accountType = AccountType.FREE;
            }
        } else if (v.getId() == R.id.layout_server_empty) {
            startRefresh("refresh_btn");
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.fragment_server;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // The cast assumes newInstance stored an AccountType under this key.
            serverType = (AccountType) getArguments().getSerializable("server_type");
        }

        if (adapter == null) {
            // Created once and bound to serverList for the fragment's whole life, so later
            // rebuilds only need a notify.
            adapter = new ServerListAdapter(context, serverList);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        serverList.clear();
        serverList.addAll(buildServerList());

        recyclerView = view.findViewById(R.id.rv_server);
        refreshLayout = view.findViewById(R.id.layout_swipe_refresh);
        refreshLayout.setOnRefreshListener(() -> startRefresh("pull_down"));

        // If a fetch is already running when the view is built, the spinner is shown. That happens
        // while the fetch step is at or before the filter-success step, or at the ping step that
        // matches the "ov" or "ipsec" protocol.
        if (ServerFetcher.isRunning()) {
            ConnectStep step = ServerFetcher.getStep();
            if (step.code <= ConnectStep.STEP_FILTER_SERVER_SUCCESS.code) {
                refreshLayout.setRefreshing(true);
            } else if (TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol(), "ov")) {
                if (step.code == ConnectStep.STEP_PING_SERVER.code) {
                    refreshLayout.setRefreshing(true);
                }
            } else if (TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol(), "ipsec")) {
                if (step.code == ConnectStep.STEP_PING_SERVER_IPSEC.code) {
                    refreshLayout.setRefreshing(true);
                }
            }
        }

        emptyView = view.findViewById(R.id.layout_server_empty);
        emptyView.setOnClickListener(this);
        // Same empty or list switch as refreshView, but here the button is added without first
        // checking for it, as the view is new.
        if (serverList.size() == 0) {
            recyclerView.setVisibility(View.GONE);
            emptyView.setVisibility(View.VISIBLE);
            View tryFreeView = view.findViewById(R.id.server_try_free_tv);
            if (null != tryFreeView && tryFreeView.isShown()) {
                tryFreeView.setVisibility(View.GONE);
            }
        } else {
            recyclerView.setVisibility(View.VISIBLE);
            emptyView.setVisibility(View.GONE);

            addTryFreeButton();
        }

        // A null selection returns RESULT_OK with no data. Otherwise the chosen server goes back
        // under "select_node", after a click event is logged for the VIP and custom tabs.
        adapter.setListener(info -> {
            if (info == null) {
                activity.setResult(Activity.RESULT_OK);
                activity.onBackPressed();
                return;
            }

            if (serverType == AccountType.VIP) {
                AppUtils.logEvent(context, AppUtils.getFormattedString(context, R.string.stat_vip_click, "server"));
            } else if (serverType == AccountType.CUSTOM) {
                AppUtils.logEvent(context, AppUtils.getFormattedString(context, R.string.stat_vip_click, "server_festival"));
            }
            Intent data = new Intent();
            data.putExtra("select_node", info);
            activity.setResult(Activity.RESULT_OK, data);
            activity.onBackPressed();
        });
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.setAdapter(adapter);
    }

    /**
     * Starts a server refresh tagged with the action that caused it, "pull_down" or "refresh_btn".
     * With no network it stops the spinner and shows a toast instead. A fetch already in progress
     * is flagged to restart. Nothing here turns the spinner off; setRefreshing must be called from
     * outside when the fetch ends.
     */
    private void startRefresh(String action) {
        if (AppUtils.isNotConnected(context)) {
            refreshLayout.setRefreshing(false);
            ToastHelper.getInstance().show(context, R.string.error_tips_server_invalid);
            return;
        }

        if (ServerFetcher.isRunning()) {
            ServerFetcher.setForceRestart(true);
        }
        refreshLayout.setRefreshing(true);

        StatAgent.logEvent(context, "stat_3_4_3_server_refresh", "action", action);
        VpnManager.getInstance(context).reportConnectPrepare(true);
    }

    /**
     * Safe to call before onViewCreated, when refreshLayout is still null.
     */
    public void setRefreshing(boolean refreshing) {
        if (refreshLayout != null) {
            refreshLayout.setRefreshing(refreshing);
        }
    }
}
