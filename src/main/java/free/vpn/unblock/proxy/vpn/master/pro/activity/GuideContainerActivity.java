/*
 * Hosts the first-run flow. onCreate chooses a privacy step, shown only for European country codes
 * without a prior agreement, or the VIP guide step. It adds that step as a fragment, or goes
 * straight to MainActivity when no step applies. Receivers listen for purchase results and VPN
 * activation, and a VIP activation jumps to MainActivity plus the VIP welcome screen. finishToMain
 * is the common exit: it stops the VIP order listener, starts MainActivity and closes this screen.
 * The route taken sets AppContext.launchStage to 3 for a finished guide or 5 for a VIP activation.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.net.ConnectStep;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.TaskPriority;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppContext;
import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PrivacyPolicyFragment;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.VipGuideFragment;

import java.util.HashMap;
import java.util.Map;

public class GuideContainerActivity extends BaseActivity {
    /**
     * Set by showPrivacyStep or showGuideStep. If it is still null after onCreate's choice, there
     * is no step and the flow goes directly to main.
     */
    Fragment currentFragment;
    /**
     * Set by finishToMain. The runnable posted in onCreate runs after onCreate, so without this
     * check it could register the order listener after finishToMain had already unregistered it.
     */
    private boolean vipFlowDone = false;
    private final VipOrderVerifiedReceiver.Callback vipOrderListener = new GuideVipOrderListener(this, this);
    /**
     * Either "agree_privacy" or "guide". It tags the fragment and drives back handling.
     */
    private String currentStep;
    private ActivateResultReceiver activateReceiver;
    private BuyResultReceiver buyResultReceiver;
    /**
     * Set only by a successful purchase broadcast. Back then closes the activity instead of moving
     * the task to the background.
     */
    private boolean purchased;
    /**
     * Purchase results are ignored while this is empty.
     */
    String buyPlacement;

    private class BuyResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (TextUtils.isEmpty(buyPlacement)) return;

            // Any purchase result, success or failure, marks the guide as finished.
            PrefsHelper.putBoolean(context, "finished_guide", true);

            Map<String, String> params = new HashMap<>();
            params.put("vip_type", BillingAgent.currentSku);
            params.put("vpn_connected", String.valueOf(VpnManager.getInstance(context).isVpnRunning()));
            if (intent.getBooleanExtra("play_buy_successful", false)) {
                AppUtils.trackEventWithParams(context, "vip_guide_succ", params);

                purchased = true;
            } else {
                // A result without a failure code is reported with reason 999.
                params.put("reason", String.valueOf(intent.getIntExtra("play_buy_failed_code", 999)));

                AppUtils.trackEventWithParams(context, "vip_guide_fail", params);
            }
        }
    }

    private class ActivateResultReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getSerializableExtra("step") == ConnectStep.STEP_ACTIVATE_SUCCESS) {
                AppFlags.isVip = ServerCache.isVip();
                // VIP order: set stage 5, open main, open the welcome screen, mark the guide
                // finished and finish this activity.
                if (AppFlags.isVip) {
                    AppUtils.updateUserType(context);

                    AppContext.launchStage = 5;
                    finishToMain();

                    openVipWelcome();
                    PrefsHelper.putBoolean(context, "finished_guide", true);
                    GuideContainerActivity.this.finish();
                } else {
                    // A non-VIP user whose VIP info has no product ID gets the billing connection
                    // closed.
                    if (ServerCache.userInfo != null && TextUtils.isEmpty(ServerCache.userInfo.getVipInfo().getProductId())) {
                        BillingAgent.getInstance(GuideContainerActivity.this).disconnect();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Billing setup and the purchase receiver are deferred until the decor view runs the
        // posted task. The activation receiver below is registered immediately.
        getWindow().getDecorView().post(() -> {
            BillingAgent.getInstance(GuideContainerActivity.this);

            buyResultReceiver = new BuyResultReceiver();
            LocalBroadcastManager.getInstance(context).registerReceiver(buyResultReceiver,
                    new IntentFilter(VipUtils.buildVipKey(context, "play_buy_result")));

            if (!vipFlowDone) {
                VipOrderVerifiedReceiver.register(context, vipOrderListener);
            }
        });

        activateReceiver = new ActivateResultReceiver();
        IntentFilter intentFilter = new IntentFilter(OpenVpnHelper.getActivateAction(context));
        registerReceiver(activateReceiver, intentFilter);


        boolean agreePrivacy = PrefsHelper.getBoolean(context, "agree_privacy");
        String countryCode = AppUtils.getCountryCode(context);
        //第一次弹出隐私政策
        if (!agreePrivacy && AppUtils.isEuropeanCountry(countryCode)) {
            showPrivacyStep();
        } else {
            // Outside the privacy case, agreement is recorded without asking.
            PrefsHelper.putBoolean(context, "agree_privacy", true);
            // For Iran no step is chosen, so currentFragment stays null and the flow goes straight
            // to main.
            if (!AppUtils.isIran(context)) {
                if (!AppUtils.isIran(context)) {
                    showGuideStep();
                }
            }
        }

        // The first step is added, not replaced, and tagged with its step name.
        if (currentFragment != null) {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.layout_guide_container, currentFragment, currentStep);
            transaction.commit();
        } else {
            AppContext appContext = (AppContext) getApplication();
            appContext.initServices();
            finishToMain();
        }
    }

    @Override
    protected void onDestroy() {
        // Each receiver is unregistered from the manager it was registered with: local broadcasts
        // for purchases and the context for activation.
        if (buyResultReceiver != null) {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(buyResultReceiver);
            buyResultReceiver = null;
        }

        if (activateReceiver != null) {
            unregisterReceiver(activateReceiver);
            activateReceiver = null;
        }

        super.onDestroy();
    }

    void showFragment(Fragment fragment) {
        FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
        // Fade-in only on enter. commitAllowingStateLoss lets the swap run even after state has
        // been saved.
        transaction.setCustomAnimations(R.anim.fade_in, 0);
        transaction.replace(R.id.layout_guide_container, fragment);
        transaction.commitAllowingStateLoss();
    }

    private void showPrivacyStep() {
        currentStep = "agree_privacy";
        currentFragment = PrivacyPolicyFragment.newInstance(currentStep);
        ((PrivacyPolicyFragment) currentFragment).setListener(new GuideContainerListener(this));
    }

    final void showGuideStep() {
        currentStep = "guide";
        currentFragment = VipGuideFragment.newInstance(currentStep);
        ((VipGuideFragment) currentFragment).setListener(new GuideStepListener(this));
    }

    private void markGuideDone() {
        // Stage 3 marks a guide that ended without a VIP activation.
        AppContext.launchStage = 3;
        finishToMain();
    }

    final void finishToMain() {
        // Set before unregistering so that a still-pending posted task will not register the
        // listener again.
        vipFlowDone = true;
        VipOrderVerifiedReceiver.unregister(this, vipOrderListener);
        startActivity(new Intent(context, MainActivity.class));
        // Calls the base back handling directly, bypassing this class's override, so the activity
        // closes instead of running the step logic.
        super.onBackPressed();
    }

    final void openVipWelcome() {
        View vipLayout = findViewById(R.id.buy_vip_entrance_layout);
        if (vipLayout != null) {
            vipLayout.setVisibility(View.GONE);
        }
        Intent intent = new Intent(context, VipWelcomeActivity.class);
        startActivity(intent);
        // Queues a high-priority server fetch after the welcome screen is started.
        TaskExecutor.getInstance().execute(new ServerFetcher(context, TaskPriority.HIGH));
    }

    @Override
    public void onBackPressed() {
        // On the guide step, back completes the guide and records it as finished.
        if (currentStep.equals("guide")) {
            markGuideDone();
            PrefsHelper.putBoolean(context, "finished_guide", true);
            return;
        }

        // On other steps, back closes the activity only after a purchase. Otherwise the whole task
        // moves to the background and this screen stays.
        if (purchased) {
            super.onBackPressed();
        } else {
            moveTaskToBack(true);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_guide_container;
    }

    /**
     * Called by the step fragments' listeners. Privacy back closes through the base handler, guide
     * back completes the guide, and unknown steps do nothing.
     */
    final void onStepBack() {
        switch (currentStep) {
            case "agree_privacy":
                super.onBackPressed();
                break;
            case "guide":
                markGuideDone();
                break;
            default:
                break;
        }
    }
}
