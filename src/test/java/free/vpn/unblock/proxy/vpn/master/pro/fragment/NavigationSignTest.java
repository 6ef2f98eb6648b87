package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.drawerlayout.widget.DrawerLayout;

import app.vpn.util.PrefsHelper;

import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.sign.account.ThirdPartyAccount;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.TestHost;
import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

import standin.ApiServer;
import start.AppStart;

/** The drawer's sign-in items: Google and Facebook accounts of the device, the account server being the API stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class NavigationSignTest {
    private Application app;
    private ApiServer api;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        api = AppStart.startStandIns(new File("src/test/resources/start/servers.json"), 0);
        AppStart.sign(app);
        TestHost.remoteConfig(app, "{}");
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(SignManager.class, "instance", null);
    }

    private MainActivity openMain() throws Exception {
        PrefsHelper.putBoolean(app, "agree_privacy", true);
        PrefsHelper.putBoolean(app, "finished_guide", true);
        AppStart.start(AppStart.launcher());
        MainActivity main = (MainActivity) AppStart.start(shadowOf(app).getNextStartedActivity());
        // activated and the servers tested, as the start waits for before it connects (a connect before that waits for them)
        AppStart.await(() -> ServerCache.userInfo != null && ServerCache.validServers.size() > 0, 30000);
        AppStart.idle(5000);
        return main;
    }

    private static void drawerClick(MainActivity main, int item) throws Exception {
        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(Gravity.START);
        AppStart.idle(1000);
        main.findViewById(item).performClick();
        AppStart.idle(1000);
    }

    /** The account picker the sign-in opened answers with the account the device holds (or none). */
    private static void pickAccount(MainActivity main) throws Exception {
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picker);
        AppStart.idle(500);
    }

    private String boundAccount() {
        return api.accounts.get(ServerCache.userInfo.userId);
    }

    @Test
    public void googleSignInTakesVipFromTheServerRestoresSignsOutAndSignsInAgainWhenExpired() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("ann@example.com", "com.google"));
        MainActivity main = openMain();
        // a VIP state the server does not know of
        UserInfo user = ServerCache.userInfo;
        user.getVipInfo().setExpireTime(System.currentTimeMillis() + 86400000L);
        ServerCache.saveUser(app, user, false);
        assertTrue(ServerCache.isVip());
        assertNull(main.findViewById(R.id.signOutMenuTv)); // nobody signed in: no "Sign out"

        drawerClick(main, R.id.googleSignTv);
        pickAccount(main);
        AppStart.await(() -> "Restore Premium finish".equals(ShadowToast.getTextOfLatestToast()), 10000);
        ThirdPartyAccount account = SignManager.getInstance(app).loadAccount();
        assertEquals(2, account.getType());
        assertEquals("2:" + account.getId(), boundAccount());
        assertFalse(ServerCache.isVip()); // the server's answer
        assertEquals("ann@example.com", ((TextView) main.findViewById(R.id.accountNameTv)).getText().toString());

        ShadowToast.reset();
        drawerClick(main, R.id.restorePurchaseTv);
        AppStart.await(() -> "Restore Premium finish".equals(ShadowToast.getTextOfLatestToast()), 10000);
        assertEquals("Restore Premium finish", ShadowToast.getTextOfLatestToast());

        drawerClick(main, R.id.signOutMenuTv);
        AppStart.await(() -> boundAccount() == null, 10000);
        AppStart.idle(500);
        assertNull(SignManager.getInstance(app).loadAccount());
        assertEquals(View.VISIBLE, main.findViewById(R.id.signHeaderLayout).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.signedHeaderLayout).getVisibility()); // with its "Sign out"

        // an account kept from before whose Google sign-in has lapsed: restore asks to sign in again
        SignManager.getInstance(app).saveAccount(account);
        drawerClick(main, R.id.restorePurchaseTv);
        AlertDialog again = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Sign in again", again.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        again.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(500);
        pickAccount(main);
        AppStart.await(() -> boundAccount() != null, 10000);
        assertEquals("2:" + account.getId(), boundAccount());
    }

    @Test
    public void facebookSignInThenAFailedSignInTurnsTheVipItemIntoConnect() throws Exception {
        shadowOf(AccountManager.get(app)).addAccount(new Account("bob@example.com", "com.facebook.auth.login"));
        MainActivity main = openMain();

        drawerClick(main, R.id.fbSignTv);
        AppStart.await(() -> boundAccount() != null, 10000);
        assertEquals("1:" + SignManager.getInstance(app).loadAccount().getId(), boundAccount());
        AppStart.idle(500);
        assertEquals("bob@example.com", ((TextView) main.findViewById(R.id.accountNameTv)).getText().toString());
        drawerClick(main, R.id.signOutMenuTv);
        AppStart.await(() -> boundAccount() == null, 10000);

        // Google with no Google account on the device: the sign-in fails
        drawerClick(main, R.id.googleSignTv);
        pickAccount(main);
        AppStart.idle(1000);
        TextView vipItem = main.findViewById(R.id.vipMenuTv);
        assertEquals("Connect now", vipItem.getText().toString());
        vipItem.performClick();
        AppStart.idle(1000);
        assertEquals(100, shadowOf(main).getNextStartedActivityForResult().requestCode); // the connect asks for the VPN consent
    }

    @Test
    public void aFailedSignInAgainKeepsTheSignedHeaderOnceTheDrawerCloses() throws Exception {
        MainActivity main = openMain(); // nobody signed in: the sign-in header
        // an account kept from before whose Google sign-in has lapsed; no Google account on the device
        ThirdPartyAccount account = new ThirdPartyAccount();
        account.setId("1001");
        account.setName("ann@example.com");
        account.setType(2);
        SignManager.getInstance(app).saveAccount(account);
        drawerClick(main, R.id.restorePurchaseTv);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppStart.idle(500);
        pickAccount(main);
        AppStart.idle(1000);
        assertEquals("Connect now", ((TextView) main.findViewById(R.id.vipMenuTv)).getText().toString()); // the failure header

        ((DrawerLayout) main.findViewById(R.id.drawer_layout)).closeDrawer(Gravity.START);
        AppStart.idle(1000);
        assertEquals(View.GONE, main.findViewById(R.id.signHeaderLayout).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.signedHeaderLayout).getVisibility());
        assertNull(main.findViewById(R.id.signedHeaderLayout).getAnimation()); // not left faded out
    }
}
