/*
 * Shows the VPN server lists as swipeable tab pages: an optional custom tab named by a stored
 * preference, then the VIP and free lists. Page building runs shortly after creation through the
 * message handler, which also starts the billing check for non-VIP users. A connect-step receiver
 * stops the refresh indicators and adds or drops the custom page when its stored name appears or
 * disappears. A local receiver logs successful purchases by the current account type. A link
 * carrying action=refresh starts a high-priority server fetch.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.viewpager.widget.ViewPager;

import app.server.list.ServerPagerAdapter;
import app.vpn.util.AppUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.model.AccountType;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.freevpn.vpnprivate.vpnmaster.R;
import com.google.android.material.tabs.TabLayout;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 显示服务器列表的界面
 */
public class ServerListActivity extends BaseActivity {

    /**
     * Message codes that tell the handler's two delayed jobs apart: 101 starts billing, 102 builds
     * the pages.
     */
    private final int billingCheckWhat;
    private final int tabSetupWhat;
    /**
     * Runs the delayed jobs; onDestroy clears every pending message, so neither job runs after the
     * activity is destroyed.
     */
    private final Handler handler;

    private ViewPager viewPager;
    TabLayout tabLayout;
    ServerPagerAdapter pagerAdapter;

    private boolean hasCustomTab;
    /**
     * Parallel lists: each fragment's tab title sits at the same index, and when hasCustomTab is
     * true, index 0 holds the custom page in both.
     */
    private final List<ServerListFragment> fragments = new ArrayList<>();
    private final List<String> tabTitles = new ArrayList<>();
    /**
     * Name of the custom tab read from VpnPrefs; null until setupPages runs.
     */
    private String customTitle = null;

    private final VipOrderVerifiedReceiver.OnVerifiedListener vipVerifiedListener;
    private final ViewPager.OnPageChangeListener pageChangeListener;
    private ServerChangeReceiver serverChangeReceiver;
    private BuyResultReceiver buyResultReceiver;

    public ServerListActivity() {
        billingCheckWhat = 101;
        tabSetupWhat = 102;
        handler = new Handler(msg -> {
            int messageWhat = msg.what;
            if (messageWhat == billingCheckWhat) {
                BillingAgent.getInstance(ServerListActivity.this);
            } else if (messageWhat == tabSetupWhat) {
                setupPages();
            }
            return false;
        });
        vipVerifiedListener = new ServerVipListener(this, this);
        pageChangeListener = new ServerTabPageListener(this);
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_server_list;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The cached VIP flag decides below whether billing work is started at all.
        AppFlags.isVip = ServerCache.isVip();

        bindViews();

        if (serverChangeReceiver == null) {
            serverChangeReceiver = new ServerChangeReceiver();
            // Listens on the activate action for connect steps; it is unregistered and nulled in
            // onDestroy.
            registerReceiver(serverChangeReceiver, new IntentFilter(OpenVpnHelper.getActivateAction(context)));
        }
        if (buyResultReceiver == null) {
            buyResultReceiver = new BuyResultReceiver();
        }
        // Purchase results arrive through the local broadcast manager under a VIP-scoped key.
        LocalBroadcastManager.getInstance(context).registerReceiver(buyResultReceiver,
                new IntentFilter(VipUtils.buildVipKey(context, "play_buy_result")));

        // Only non-VIP users wait for order verification, and billing is started one second later
        // through the handler.
        if (!AppFlags.isVip) {
            VipOrderVerifiedReceiver.register(context, vipVerifiedListener);
            handler.sendEmptyMessageDelayed(billingCheckWhat, 1000L);
        }

        // Runs after 320 ms, later than the 24 ms page setup, so the fragments list is normally
        // filled when refreshing is marked. A missing link or any action other than "refresh" does
        // nothing.
        getWindow().getDecorView().postDelayed(() -> {
            Uri uri = getIntent().getData();
            if (uri == null || !"refresh".equals(uri.getQueryParameter("action"))) {
                return;
            }

            // Avoids starting a second fetch from here while one is already running.
            if (ServerFetcher.isRunning()) {
                return;
            }

            TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.HIGH));
            for (ServerListFragment fragment : fragments) {
                // ServerChangeReceiver switches the indicators off again when a qualifying connect
                // step arrives.
                fragment.setRefreshing(true);
            }
        }, 320L);
    }

    private void bindViews() {
        tabLayout = findViewById(R.id.layout_tab);
        viewPager = findViewById(R.id.view_pager);

        // Page building is deferred by 24 ms through the handler rather than running inside
        // onCreate.
        handler.sendEmptyMessageDelayed(tabSetupWhat, 24L);
    }

    /**
     * Replaces the titles that setupWithViewPager took from the adapter with tabTitles, then gives
     * tab 0 the styled custom view when a custom page exists. It only has an effect once the tabs
     * exist.
     */
    private void setupTabs() {
        for (int i = 0; i < tabTitles.size(); i++) {
            TabLayout.Tab tab = tabLayout.getTabAt(i);
            if (tab != null) {
                tab.setText(tabTitles.get(i));
            }
        }

        if (hasCustomTab) {
            TabLayout.Tab tab = tabLayout.getTabAt(0);
            if (tab != null) {
                tab.setCustomView(createCustomTab());
            }
        }
    }

    @Override
    protected void onDestroy() {
        if (serverChangeReceiver != null) {
            unregisterReceiver(serverChangeReceiver);
            serverChangeReceiver = null;
        }
        // Called whether or not onCreate registered the listener, because VIP users skip
        // registration.
        VipOrderVerifiedReceiver.unregister(context, vipVerifiedListener);
        LocalBroadcastManager.getInstance(context).unregisterReceiver(buyResultReceiver);
        buyResultReceiver = null;
        // Drops pending billing and page-setup messages.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    /**
     * Builds the server list pages and their tabs
     */
    private void setupPages() {
        // An empty or missing name means there is no custom tab. A name such as "Cup" gives three
        // pages in this order: Cup, VIP, free.
        customTitle = VpnPrefs.getCustomServerTabName(context);
        hasCustomTab = !TextUtils.isEmpty(customTitle);

        if (hasCustomTab) {
            fragments.add(ServerListFragment.newInstance(AccountType.CUSTOM));
            tabTitles.add(customTitle);
            // Logs the VIP-show event with source "server_festival" when the custom tab exists,
            // and "server" otherwise.
            AppUtils.logEvent(context, AppUtils.getFormattedString(context,
                    R.string.stat_vip_show, "server_festival"));
        } else {
            AppUtils.logEvent(context, AppUtils.getFormattedString(context,
                    R.string.stat_vip_show, "server"));
        }
        fragments.add(ServerListFragment.newInstance(AccountType.VIP));
        fragments.add(ServerListFragment.newInstance(AccountType.FREE));
        tabTitles.add(getString(R.string.main_fast));
        tabTitles.add(getString(R.string.network_free_server));

        // setupWithViewPager rebuilds the tabs from the adapter, so setupTabs must follow to apply
        // the titles and the custom view.
        pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
        viewPager.setAdapter(pagerAdapter);
        viewPager.addOnPageChangeListener(pageChangeListener);
        tabLayout.setupWithViewPager(viewPager);
        setupTabs();
    }

    /**
     * Builds the custom tab's label: bold, all caps, 12sp, a single line ellipsized at the end,
     * with its icon on the left and 8dp between icon and text.
     */
    private View createCustomTab() {
        TextView v = new TextView(context);
        v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        v.setCompoundDrawablesWithIntrinsicBounds(R.drawable.selector_tab_world_cup, 0, 0, 0);
        v.setText(customTitle);

        v.setSingleLine(true);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        v.setAllCaps(true);
        v.setGravity(Gravity.CENTER);
        v.setTypeface(Typeface.defaultFromStyle(Typeface.BOLD));
        v.setTextColor(ContextCompat.getColor(context, R.color.color_tab_text_world_cup));
        v.setCompoundDrawablePadding(AppUtils.dpToPx(context, 8));

        return v;
    }

    /**
     * Receives connect-step broadcasts and keeps the page set in step with the stored custom tab
     * name.
     */
    class ServerChangeReceiver extends BroadcastReceiver {

        // Decides whether the connect step means the server lists should be reloaded
        private boolean shouldRefresh(ConnectStep step) {
            // FINISH returns false and FAIL_TO_AUTHORIZE returns true; a null step falls through
            // to false.
            if (step == ConnectStep.STEP_FINISH || step == ConnectStep.STEP_FAIL_TO_AUTHORIZE) {
                return step != ConnectStep.STEP_FINISH;
            }

            if (step != null) {
                // Only steps coded past server filtering count. The preferred protocol then picks
                // the qualifying ping results: success, cancel or error for "ov", and the ipsec
                // success or error for "ipsec". Any other protocol returns false.
                if (step.code > ConnectStep.STEP_FILTER_SERVER_SUCCESS.code) {
                    if (TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol(), "ov")) {
                        return step.code == ConnectStep.STEP_PING_SERVER_SUCCESS.code
                                || step.code == ConnectStep.STEP_PING_SERVER_CANCEL.code
                                || step.code == ConnectStep.STEP_PING_SERVER_ERROR.code;
                    } else if (TextUtils.equals(VpnManager.getInstance(context).getPreferredProtocol(), "ipsec")) {
                        return step.code == ConnectStep.STEP_PING_SERVER_SUCCESS_IPSEC.code
                                || step.code == ConnectStep.STEP_PING_SERVER_ERROR_IPSEC.code;
                    }

                }
            }

            return false;

        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // The step travels as a serializable extra named "step"; a missing extra gives null,
            // which shouldRefresh rejects.
            ConnectStep step = (ConnectStep) intent.getSerializableExtra("step");
            if (!shouldRefresh(step)) {
                return;
            }

            for (ServerListFragment fragment : fragments) {
                fragment.setRefreshing(false);
            }


            String title = VpnPrefs.getCustomServerTabName(context);
            // True exactly when the stored name disagrees with the current pages. Example:
            // hasCustomTab is false and the title is "Cup", so false == false and the custom page
            // is inserted at index 0. A custom tab whose name became empty is removed.
            if (hasCustomTab == TextUtils.isEmpty(title)) {
                if (!TextUtils.isEmpty(title)) {
                    fragments.add(0, ServerListFragment.newInstance(AccountType.CUSTOM));
                    tabTitles.add(0, title);
                    customTitle = title;
                    hasCustomTab = true;
                } else {
                    // Index 0 is the custom page by the parallel-list rule.
                    fragments.remove(0);
                    tabTitles.remove(0);
                    hasCustomTab = false;
                }

                // A new adapter is set because the page count changed; otherwise
                // notifyDataSetChanged redraws the existing pages.
                pagerAdapter = new ServerPagerAdapter(getSupportFragmentManager(), fragments);
                viewPager.setAdapter(pagerAdapter);
            } else if (pagerAdapter != null) {
                // pagerAdapter stays null until setupPages has run.
                pagerAdapter.notifyDataSetChanged();
            }
            setupTabs();
        }
    }

    /**
     * Logs successful purchases tagged with the SKU and VPN state. The source follows
     * AppFlags.accountType: "server_festival" for custom, "server" for VIP and "free" for free.
     */
    class BuyResultReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.currentSku);
            params.put("vpn_connected", String.valueOf(VpnManager.getInstance(context).isVpnRunning()));
            // A missing extra counts as failure, and failed purchases log nothing.
            boolean success = intent.getBooleanExtra("play_buy_successful", false);
            if (success) {
                if (AccountType.CUSTOM == AppFlags.accountType) {
                    AppUtils.trackEventWithParams(context, AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "server_festival"), params);
                } else if (AccountType.VIP == AppFlags.accountType) {
                    AppUtils.trackEventWithParams(context, AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "server"), params);
                } else if (AccountType.FREE == AppFlags.accountType) {
                    AppUtils.trackEventWithParams(context, AppUtils.getFormattedString(context, R.string.stat_vip_try_succ, "free"), params);
                }
            }
        }
    }
}
