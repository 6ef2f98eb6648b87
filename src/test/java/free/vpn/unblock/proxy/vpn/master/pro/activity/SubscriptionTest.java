package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.vip.billing.BillingAgent;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.TestStore;
import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;

import free.vpn.unblock.proxy.vpn.master.pro.TestHost;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.PaymentFailedDialogFragment;

@RunWith(RobolectricTestRunner.class)
public class SubscriptionTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        ReflectionHelpers.setStaticField(BillingAgent.class, "instance", null);
        TestStore.reset();
        TestHost.remoteConfig(app, "{}");
    }

    @After
    public void tearDown() {
        TestStore.reset();
        ReflectionHelpers.setStaticField(ServerCache.class, "vip", false);
    }

    private ActivityController<SubscriptionActivity> open() {
        Intent intent = new Intent(app, SubscriptionActivity.class).putExtra("from", "menu");
        ActivityController<SubscriptionActivity> page = Robolectric.buildActivity(SubscriptionActivity.class, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return page;
    }

    private static String text(SubscriptionActivity page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    /** What the server's verification does for a VIP order: the user saved as VIP. */
    private void becomeVip() {
        UserInfo user = new UserInfo();
        RemainInfo vip = user.getVipInfo();
        vip.setRequestTime(System.currentTimeMillis());
        vip.setExpireTime(System.currentTimeMillis() + 86400000L);
        ServerCache.saveUser(app, user, false);
    }

    @Test
    public void plansFromTheStoreCachedTextsFromConfigUnpaidBuyShowsPayFailAndVipSeesVipPage() throws Exception {
        TestStore.addProduct("{'productId':'sub_weekly_try','price':'US$1.49','price_currency_code':'USD','type':'subs'}");
        TestStore.addProduct("{'productId':'sub_monthly_try','price':'US$4.99','price_currency_code':'USD','type':'subs'}");
        TestStore.addProduct("{'productId':'sub_yearly_try','price':'US$29.99','price_currency_code':'USD','type':'subs'}");

        // no remote value: the asset's texts; prices from the store
        ActivityController<SubscriptionActivity> first = open();
        SubscriptionActivity page = first.get();
        assertEquals("Go Premium: faster servers, no ads", text(page, R.id.tv_header));
        assertEquals("Monthly US$4.99 /month after trial end", text(page, R.id.tv_price_monthly));
        assertEquals("Yearly US$29.99 /year after trial end", text(page, R.id.tv_price_yearly));

        // buy: the store answers unpaid, the pay-fail dialog shows and closes itself after 20 s
        page.findViewById(R.id.tv_start_trial).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("sub_monthly_try", BillingAgent.currentSku);
        PaymentFailedDialogFragment payFail = (PaymentFailedDialogFragment) page.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PaymentFailedDialogFragment).findFirst().orElse(null);
        assertNotNull(payFail);
        assertTrue(payFail.isAdded());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(20));
        assertTrue(!payFail.isAdded());

        // a day's cache: the store is not asked again; remote texts win over the asset
        TestStore.reset();
        TestHost.remoteConfig(app, "{'subscription_config':'{\"title\":\"Remote header\",\"button_text\":\"Try it\"}'}");
        ActivityController<SubscriptionActivity> second = open();
        SubscriptionActivity again = second.get();
        assertEquals("Remote header", text(again, R.id.tv_header));
        assertEquals("Try it", text(again, R.id.tv_start_trial));
        assertEquals("Monthly US$4.99 /month after trial end", text(again, R.id.tv_price_monthly));

        becomeVip();
        ActivityController<SubscriptionActivity> third = open();
        assertNull(third.get().findViewById(R.id.tv_start_trial));
        assertNotNull(third.get().findViewById(R.id.iv_close));
        first.destroy();
        second.destroy();
        third.destroy();
    }

    @Test
    public void thePayFailDialogComesBackWhenTheScreenIsRecreated() throws Exception {
        TestStore.addProduct("{'productId':'sub_monthly_try','price':'US$4.99','price_currency_code':'USD','type':'subs'}");
        ActivityController<SubscriptionActivity> page = open();
        page.get().findViewById(R.id.tv_start_trial).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        page.recreate(); // a rotation while the dialog shows
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(page.get().getSupportFragmentManager().getFragments().stream()
                .anyMatch(f -> f instanceof PaymentFailedDialogFragment && f.isAdded()));
        page.destroy();
    }

    @Test
    public void verifiedOrderInTheGuideOpensTheVipWelcome() throws Exception {
        GuideContainerActivity guide = Robolectric.buildActivity(GuideContainerActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();

        becomeVip();
        VipOrderVerifiedReceiver.send(app);
        shadowOf(Looper.getMainLooper()).idle();
        Intent welcomeIntent = shadowOf(app).getNextStartedActivity();
        assertEquals(VipWelcomeActivity.class.getName(), welcomeIntent.getComponent().getClassName());
        assertEquals(MainActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(guide.isFinishing());

        VipWelcomeActivity welcome = Robolectric.buildActivity(VipWelcomeActivity.class, welcomeIntent).setup().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertTrue(welcome.bgImage.getAlpha() > 0f);
        welcome.bgImage.performClick();
        assertTrue(welcome.isFinishing());
    }
}
