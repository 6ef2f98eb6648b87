package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;

import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.core.R;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import free.vpn.unblock.proxy.vpn.master.pro.TestHost;
import standin.ApiServer;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class BillingClientWrapperTest {
    private final List<String> events = new ArrayList<>();
    private final List<SkuDetails> details = new ArrayList<>();

    private final BillingClientWrapper.BillingListener listener = new BillingClientWrapper.BillingListener() {
        public void onSetupFinished(int code) { events.add("setup " + code); }
        public void onConsumed(String token, int code) { events.add("consumed " + token + " " + code); }
        public void onBillingUnavailable() { events.add("unavailable"); }
        public void onPurchasesUpdated(List<Purchase> purchases) { events.add("purchases " + purchases.size()); }
        public void onPurchaseError(int code) { events.add("error " + code); }
    };

    @After
    public void reset() {
        TestStore.reset();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void detailsThenCancelledFlowThenBoughtAndConsumed() throws Exception {
        TestStore.addProduct("{\"productId\":\"vpn_day_30\",\"price\":\"$1.99\",\"price_currency_code\":\"USD\"}");
        Activity activity = Robolectric.setupActivity(Activity.class);
        BillingClientWrapper billing = new BillingClientWrapper(activity, listener);
        idle();
        // connects when made, then queries what the user owns: nothing
        assertEquals(List.of("setup 0", "purchases 0"), events);
        assertTrue(billing.isReady());

        billing.querySkuDetails("inapp", Collections.singletonList("vpn_day_30"), (code, list) -> details.addAll(list));
        idle();
        assertEquals("$1.99", details.get(0).getPrice());

        billing.launchBillingFlow(activity, "vpn_day_30", "inapp");
        idle();
        assertEquals("error 1", events.get(2)); // the stand-in's flow ends cancelled

        TestStore.nextFlowBuys(new Purchase("{\"productId\":\"vpn_day_30\",\"purchaseToken\":\"t1\"}", "sig"));
        billing.launchBillingFlow(activity, "vpn_day_30", "inapp");
        billing.consume("t1");
        idle();
        assertEquals(List.of("purchases 1", "consumed t1 0"), events.subList(3, 5));
    }

    @Test
    public void agentSendsAPaidOrderForVerificationAndShowsChargeFailedWhenUnverified() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = AppStart.startStandIns(new File("src/test/resources/start/servers.json"), 0);
        AppStart.sign(app);
        VpnManager.getInstance(app).onInitialized(); // the app's start: API servers known, the user activated
        assertTrue(TestHost.await(() -> ServerCache.userInfo != null, 30000));
        List<Boolean> buyResults = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                buyResults.add(intent.getBooleanExtra("play_buy_successful", false));
            }
        }, new IntentFilter(VipUtils.buildVipKey(app, "play_buy_result")));

        TestStore.nextFlowBuys(new Purchase("{\"productId\":\"vpn_sub_1month_trial\",\"purchaseToken\":\"pt1\"}", "sig"));
        BillingAgent agent = BillingAgent.getInstance(Robolectric.setupActivity(AppCompatActivity.class));
        agent.purchase("vpn_sub_1month_trial", "subs");
        idle();
        assertEquals(List.of(true), buyResults);
        android.app.Dialog activating = ShadowDialog.getShownDialogs().get(0);
        assertEquals("Activating VIP", ((TextView) activating.findViewById(R.id.vip_transform_title)).getText().toString());

        // the server does not verify it: the charge-failed dialog replaces it
        assertTrue(TestHost.await(() -> agent.chargeFailedDialog != null, 10000));
        assertTrue(api.purchases.get(0).contains("\"purchase_token\":\"pt1\""));
        assertTrue(agent.chargeFailedDialog.isShowing());
        assertFalse(activating.isShowing());
        assertFalse(ServerCache.isVip());
    }

    @Test
    public void verifiedOrderReachesRegisteredScreenOnly() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        int[] calls = {0};
        VipOrderVerifiedReceiver.Callback<Activity> screen = new VipOrderVerifiedReceiver.OrderVerifiedListener<Activity>(activity) {
            @Override
            public void onVipVerified() {
                calls[0]++;
            }
        };
        VipOrderVerifiedReceiver.register(activity, screen);
        VipOrderVerifiedReceiver.send(activity);
        idle();
        VipOrderVerifiedReceiver.unregister(activity, screen);
        VipOrderVerifiedReceiver.send(activity);
        idle();
        assertEquals(1, calls[0]);
    }
}
