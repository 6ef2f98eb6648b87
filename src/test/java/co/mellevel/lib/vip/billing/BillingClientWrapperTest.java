package co.mellevel.lib.vip.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.TestStore;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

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
