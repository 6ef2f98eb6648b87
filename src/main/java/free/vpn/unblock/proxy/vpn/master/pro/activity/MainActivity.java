package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.vpn.util.AppUtils;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectDialogFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.NavigationFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.SplashFragment;
import free.vpn.unblock.proxy.vpn.master.pro.view.VpnStatusView;

// The main screen: splash, then the connect widget with the drawer menu.
public class MainActivity extends BaseActivity implements NavigationFragment.NavigationListener {
    ProgressDialog progressDialog;
    VpnStatusView vpnStatusView;
    ServerInfo currentNode;
    ServerInfo selectedNode;
    public boolean isConnecting;
    boolean connectAfterStop;
    boolean isStopped;
    boolean isStarted;
    public boolean isDestroyed;
    int lastFailedTimes;
    int connectState;
    BillingAgent billingAgent;
    Handler handler;
    VpnManager vpnManager;
    DrawerLayout drawerLayout;
    NavigationFragment navigationFragment;
    private SplashFragment splashFragment;
    private View splashLayout;
    private MainVpnListener vpnListener;
    private MainStepReceiver stepReceiver;
    private MainBuyResultReceiver buyResultReceiver;
    private VipOrderVerifiedReceiver.OnVerifiedListener vipOrderListener;

    @Override
    protected int getLayoutId() {
        return R.layout.activity_main;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handler = new Handler(new MainMessageHandler(this));
        vpnManager = VpnManager.getInstance(this);
        AppFlags.isVip = ServerCache.isVip();

        drawerLayout = findViewById(R.id.drawer_layout);
        vpnStatusView = findViewById(R.id.vpn_status_view);
        vpnStatusView.setOnDisconnectAd(this::showDisconnectDialog);
        splashLayout = findViewById(R.id.layout_splash);

        navigationFragment = new NavigationFragment();
        navigationFragment.setListener(this);
        splashFragment = new SplashFragment();
        getSupportFragmentManager().beginTransaction()
                .add(R.id.layout_navigation, navigationFragment)
                .add(R.id.layout_splash, splashFragment)
                .commit();
        MainDrawerToggle drawerToggle = new MainDrawerToggle(this, this, drawerLayout, toolbar,
                R.string.drawer_open, R.string.drawer_close);
        drawerLayout.addDrawerListener(drawerToggle);
        drawerToggle.syncState();

        vpnListener = new MainVpnListener(this);
        vpnManager.addListener(vpnListener);
        stepReceiver = new MainStepReceiver(this);
        registerReceiver(stepReceiver, new IntentFilter(OpenVpnHelper.getActivateAction(this)));
        buyResultReceiver = new MainBuyResultReceiver(this);
        LocalBroadcastManager.getInstance(this).registerReceiver(buyResultReceiver,
                new IntentFilter(VipUtils.buildVipKey(this, "play_buy_result")));
        vipOrderListener = new MainVipOrderListener(this, this);
        VipOrderVerifiedReceiver.register(this, vipOrderListener);

        if (AppFlags.isVip) {
            hideVipEntrance();
        }
        handler.sendEmptyMessage(401);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handler.sendEmptyMessage(401);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStarted = true;
        isStopped = false;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStarted = false;
        isStopped = true;
    }

    @Override
    protected void onDestroy() {
        isDestroyed = true;
        vpnManager.removeListener(vpnListener);
        unregisterReceiver(stepReceiver);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(buyResultReceiver);
        VipOrderVerifiedReceiver.unregister(this, vipOrderListener);
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
                vpnManager.logEvent("vpn_4_vpn_auth_succ");
                vpnManager.setCurrentServer(vpnManager.getCurrentServer());
            } else {
                vpnManager.logEvent("vpn_4_vpn_auth_cancel");
            }
        } else if (requestCode == 101 && resultCode == Activity.RESULT_OK) {
            // no data ("Optimal location" with no server of its own): the manager chooses
            selectedNode = data != null ? (ServerInfo) data.getSerializableExtra("select_node") : null;
            if (vpnManager.isVpnRunning()) {
                // the running tunnel ends first; the disconnected callback connects to the pick
                connectAfterStop = true;
                vpnManager.disconnect();
            } else {
                startVpnConnection();
            }
        }
    }

    @Override
    public void onBackPressed() {
        if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
            return;
        }
        BaseAd ad = AdManager.getAd(this, "app_exit");
        if (ad != null && !AppFlags.adShowing) {
            ad.setListener(new MainAdCloseListener(this));
            if (ad.show()) {
                return;
            }
        }
        showExitDialog();
    }

    @Override
    public void onMenuAction(int action) {
        drawerLayout.setTag(action);
        drawerLayout.closeDrawer(GravityCompat.START);
    }

    @Override
    public void onVipStateChanged(boolean isVip) {
        vpnStatusView.setHelmetVip(isVip);
        if (isVip) {
            hideVipEntrance();
        }
    }

    public void startVpnConnection() {
        vpnManager.setCurrentServer(selectedNode);
    }

    void dismissScanDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
    }

    void showUpdateDialog(String notes) {
        if (TextUtils.isEmpty(notes)) return;
        View view = LayoutInflater.from(this).inflate(R.layout.layout_update_dialog, null);
        ((TextView) view.findViewById(R.id.tv_update_desc)).setText(notes);
        AlertDialog dialog = new AlertDialog.Builder(this).setView(view).create();
        view.findViewById(R.id.iv_close_update).setOnClickListener(v -> dialog.dismiss());
        view.findViewById(R.id.tv_update_sure).setOnClickListener(v -> {
            AppUtils.openStoreListing(context, getPackageName());
            dialog.dismiss();
        });
        dialog.show();
    }

    void showUnsupportedDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.vpn_unsupported_system);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    void hideVipEntrance() {
        View entrance = findViewById(R.id.buy_vip_entrance_layout);
        if (entrance != null) {
            entrance.setVisibility(View.GONE);
        }
    }

    void showExitDialog() {
        new AlertDialog.Builder(this)
                .setMessage(R.string.exit_message)
                .setPositiveButton(R.string.exit_ok, (dialog, which) -> finish())
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    private void showDisconnectDialog() {
        if (isDestroyed) return;
        Fragment shown = getSupportFragmentManager().findFragmentByTag("fragment_disconnect");
        if (shown == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(new DisconnectDialogFragment(), "fragment_disconnect")
                    .commitAllowingStateLoss();
        }
    }

    private View connectButton() {
        return vpnStatusView.findViewById(R.id.connect_iv);
    }

    public float getCenterX() {
        int[] location = new int[2];
        connectButton().getLocationInWindow(location);
        return location[0] + connectButton().getWidth() / 2f;
    }

    public float getCenterY() {
        int[] location = new int[2];
        connectButton().getLocationInWindow(location);
        return location[1] + connectButton().getHeight() / 2f;
    }

    public void hideSplashLayout() {
        splashLayout.setVisibility(View.GONE);
    }

    public void hideSplashFragment() {
        if (splashFragment != null && !isDestroyed) {
            getSupportFragmentManager().beginTransaction().remove(splashFragment).commitAllowingStateLoss();
            splashFragment = null;
        }
    }
}
