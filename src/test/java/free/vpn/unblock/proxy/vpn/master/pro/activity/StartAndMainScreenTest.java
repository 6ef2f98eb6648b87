package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.DialogInterface;
import android.content.IntentFilter;
import android.telephony.TelephonyManager;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import app.ads.helper.AdPreloader;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.rate.RateDialogFragment;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;

import com.freevpn.vpnprivate.vpnmaster.R;
import com.google.android.gms.ads.InterstitialAd;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.DisconnectDialogFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import androidx.appcompat.app.AlertDialog;

import app.ads.helper.FailedDialogHelper;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import free.vpn.unblock.proxy.vpn.master.pro.TestHost;

import start.AppStart;

/** The start and the main screen, each job from the launcher or the screen as the user meets it. */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING) // the failed connect last of the connecting ones
@Config(qualifiers = "w360dp-h640dp")
public class StartAndMainScreenTest {
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        AppStart.startStandIns(new File("src/test/resources/start/servers.json"), 0);
        AppStart.sign(app);
        remoteConfig("{}");
        // a fetch left running by an earlier app in this JVM ends first (one fetch runs at a time)
        for (int i = 0; i < 400 && co.mellevel.lib.net.ServerFetcher.isRunning(); i++) Thread.sleep(100);
        ShadowChoreographer.setPaused(true);
        ReflectionHelpers.setStaticField(VpnManager.class, "instance", null);
        ServerCache.userInfo = null;
        ServerCache.currentServer = null;
        ServerCache.validServers = new ArrayList<>();
        ServerCache.cachedServers = new ArrayList<>();
        ServerCache.serversByGroup.clear();
        InterstitialAd.shown = null;
    }

    @After
    public void tearDown() {
        AppStart.stopService();
        List<?> pending = ReflectionHelpers.getStaticField(StatAgent.class, "pendingEvents");
        pending.clear();
        ReflectionHelpers.setStaticField(StatRoomDatabase.class, "instance", null);
    }

    private Intent nextStarted() {
        Intent next;
        while ((next = shadowOf(app).getNextStartedActivity()) != null && next.getComponent() == null) {
            // the system's own screens (VPN consent)
        }
        return next;
    }

    /** The main screen with the stand-in servers up, the servers fetched and pinged. */
    private MainActivity mainWithServers() throws Exception {
        PrefsHelper.putBoolean(app, "agree_privacy", true);
        PrefsHelper.putBoolean(app, "finished_guide", true);
        AppStart.start(AppStart.launcher());
        MainActivity main = (MainActivity) AppStart.start(nextStarted());
        AppStart.await(() -> ServerCache.validServers.size() > 0, 30000);
        assertFalse(ServerCache.validServers.isEmpty());
        return main;
    }

    /** The big button; the system asks for the VPN consent once and the user allows it. */
    private void connect(MainActivity main) throws Exception {
        main.findViewById(R.id.connect_iv).performClick();
        AppStart.idle(300);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        AppStart.await(() -> main.connectState == 103, 30000);
        assertEquals(103, main.connectState);
        AppStart.idle(4000);
    }

    @Test
    public void launcherRoutesFirstRunToGuideAndVipOrLaterRunsToMain() throws Exception {
        Activity god = AppStart.start(AppStart.launcher());
        assertTrue(god.isFinishing());
        assertEquals(GuideContainerActivity.class.getName(), nextStarted().getComponent().getClassName());

        // a VIP skips the guide
        co.mellevel.lib.model.UserInfo vip = new co.mellevel.lib.model.UserInfo();
        vip.getVipInfo().setExpireTime(System.currentTimeMillis() + 86400000L);
        ServerCache.saveUser(app, vip, false);
        AppStart.start(AppStart.launcher());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        ReflectionHelpers.setStaticField(ServerCache.class, "vip", false);

        PrefsHelper.putBoolean(app, "agree_privacy", true);
        PrefsHelper.putBoolean(app, "finished_guide", true);
        AppStart.start(AppStart.launcher().putExtra("deep_link", "https://host/main?action=upgrade"));
        Intent main = nextStarted();
        assertEquals(MainActivity.class.getName(), main.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, main.getFlags());
        assertEquals("https://host/main?action=upgrade", main.getStringExtra("deep_link"));
    }

    @Test
    public void guideAsksConsentWhereNeededOpensPolicyAndRemembersIt() throws Exception {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        Activity guide = AppStart.start(new Intent(app, GuideContainerActivity.class));
        TextView policy = guide.findViewById(R.id.tv_privacy_policy);
        ((Spanned) policy.getText()).getSpans(0, policy.length(), ClickableSpan.class)[0].onClick(policy);
        assertEquals(PrivacyPolicyActivity.class.getName(), nextStarted().getComponent().getClassName());

        guide.findViewById(R.id.tv_accept).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(guide.isFinishing());
        assertTrue(PrefsHelper.getBoolean(app, "agree_privacy") && PrefsHelper.getBoolean(app, "finished_guide"));
    }

    @Test
    public void guideTrialIsAnsweredUnpaidAndClosingLandsOnMain() throws Exception {
        List<Intent> results = new ArrayList<>();
        Activity guide = AppStart.start(new Intent(app, GuideContainerActivity.class));
        AppStart.idle(100);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                results.add(intent);
            }
        }, new IntentFilter(VipUtils.buildVipKey(app, "play_buy_result")));

        guide.findViewById(R.id.vip_trial_tv).performClick();
        AppStart.idle(1000);
        assertEquals(1, results.size());
        assertFalse(results.get(0).getBooleanExtra("play_buy_successful", true));
        assertFalse(ServerCache.isVip());

        guide.findViewById(R.id.close_tv).performClick();
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
        assertTrue(PrefsHelper.getBoolean(app, "finished_guide"));
        AppStart.start(AppStart.launcher());
        assertEquals(MainActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void mainShowsSplashWithItsAdThenHome() throws Exception {
        PrefsHelper.putBoolean(app, "agree_privacy", true);
        PrefsHelper.putBoolean(app, "finished_guide", true);
        AppStart.start(AppStart.launcher());
        MainActivity main = (MainActivity) AppStart.start(nextStarted());
        View splash = main.findViewById(R.id.layout_splash);
        AppStart.idle(2000);
        assertEquals(View.VISIBLE, splash.getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.countdown_progressbar).getVisibility());
        assertEquals(View.VISIBLE, main.findViewById(R.id.layout_splash_ad_container).getVisibility()); // the splash ad
        AppStart.await(() -> splash.getVisibility() == View.GONE, 6000);
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void connectShowsConnectedWithRatePromptDisconnectsThroughDialogAndConnectsAgain() throws Exception {
        MainActivity main = mainWithServers();
        connect(main);
        assertTrue(VpnManager.getInstance(app).isVpnRunning());
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("rate_conn_succ"));
        assertTrue(main.getSupportFragmentManager().findFragmentByTag("rate_conn_succ") instanceof RateDialogFragment);

        main.findViewById(R.id.connect_iv).performClick();
        AppStart.idle(500);
        DisconnectDialogFragment dialog = (DisconnectDialogFragment) main.getSupportFragmentManager()
                .findFragmentByTag("fragment_disconnect");
        dialog.getDialog().findViewById(R.id.disconnect_done_tv).performClick();
        AppStart.await(() -> main.connectState == 101, 10000);
        assertFalse(VpnManager.getInstance(app).isVpnRunning());
        // and connects again (the VPN consent is remembered)
        main.findViewById(R.id.connect_iv).performClick();
        AppStart.await(() -> main.connectState == 103, 30000);
        assertTrue(VpnManager.getInstance(app).isVpnRunning());
    }

    @Test
    public void connectedNativeAdShowsWhenNoRatePromptIsDue() throws Exception {
        RatePrefs.putInt(app, "click_star_num", 5);
        MainActivity main = mainWithServers();
        connect(main);
        android.view.ViewGroup ad = main.findViewById(R.id.connected_ad_layout);
        AppStart.await(() -> ad.getChildCount() > 0, 5000);
        assertEquals(1, ad.getChildCount());
        assertNull(main.getSupportFragmentManager().findFragmentByTag("rate_conn_succ"));
    }

    @Test
    public void failedConnectShowsTheFailedDialog() throws Exception {
        RatePrefs.putInt(app, "click_star_num", 5); // no rate prompt due: the connected full ad is wanted
        MainActivity main = mainWithServers();
        AppStart.stopProbes();
        main.findViewById(R.id.connect_iv).performClick();
        AppStart.idle(300);
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        AppStart.idle(35000); // the connecting progress runs 29.8 s off Wi-Fi
        Dialog failed = ShadowDialog.getLatestDialog();
        assertNotNull(failed);
        assertTrue(failed.isShowing());
        assertFalse(VpnManager.getInstance(app).isVpnRunning());
        // the outcomes' ads were loaded as the connection started; the failure showed neither
        TestHost.awaitAd("vpn_connected_full");
        TestHost.awaitAd("failed_promotion");
    }

    @Test
    public void failedDialogPromotionOpensThePromotedUrl() throws Exception {
        MainActivity main = (MainActivity) AppStart.start(new Intent(app, MainActivity.class));
        AppStart.idle(5000);
        remoteConfig("{\"promotion_config\": {\"promotion\": [{\"btn_action\": \"Try Booster\", \"use_track_url\": true,"
                + " \"app_url\": \"https://promo.example/booster\", \"app_pkg_name\": \"com.example.booster\"}]}}");
        FailedDialogHelper.showFailedDialog(main, 2, null);
        AlertDialog failed = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Try Booster (AD)", failed.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        failed.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        AppStart.idle(500);
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, opened.getAction());
        assertEquals("https://promo.example/booster", opened.getDataString());
    }

    @Test
    public void drawerItemsOpenTheirPages() throws Exception {
        MainActivity main = (MainActivity) AppStart.start(new Intent(app, MainActivity.class));
        AppStart.idle(5000);
        int[] items = {R.id.vipMenuTv, R.id.settingMenuTv, R.id.feedbackMenuTv, R.id.rateMenuTv};
        List<String> opened = new ArrayList<>();
        for (int item : items) {
            main.drawerLayout.openDrawer(Gravity.START);
            AppStart.idle(1000);
            main.findViewById(item).performClick();
            AppStart.idle(1000);
            assertFalse(main.drawerLayout.isDrawerOpen(Gravity.START));
            Intent next = shadowOf(app).getNextStartedActivity();
            opened.add(next.getComponent() != null ? next.getComponent().getShortClassName() : next.getData().toString());
        }
        assertEquals("[free.vpn.unblock.proxy.vpn.master.pro.activity.SubscriptionActivity, "
                + "free.vpn.unblock.proxy.vpn.master.pro.activity.SettingsActivity, "
                + "co.mellevel.lib.fb.activity.ACFeedbackActivity, market://details?id=" + app.getPackageName() + "]",
                opened.toString());
    }

    @Test
    public void deepLinksConnectAndOfferTheUpdate() throws Exception {
        MainActivity main = mainWithServers();
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("deep_link", "https://host/main?action=connect"));
        AppStart.idle(500);
        assertNotNull(shadowOf(main).getNextStartedActivityForResult()); // the connect asks for the VPN consent

        remoteConfig("{\"app_config\": {\"update\": {\"enable\": true, \"max_times\": 3, \"interval_hour\": 0,"
                + " \"latest_version\": 99, \"desc\": [\"Faster servers\"]}}}");
        main.onNewIntent(new Intent(app, MainActivity.class).putExtra("deep_link", "https://host/main?action=upgrade"));
        AppStart.idle(500);
        Dialog update = ShadowDialog.getLatestDialog();
        assertTrue(update.isShowing());
        assertEquals("1. Faster servers\n", ((TextView) update.findViewById(R.id.tv_update_desc)).getText().toString());
    }

    @Test
    public void backShowsExitAdThenExitDialog() throws Exception {
        MainActivity main = mainWithServers();
        AdPreloader.preload(app, "app_exit");
        AppStart.idle(500);
        main.onBackPressed();
        AppStart.idle(300);
        assertNotNull(InterstitialAd.shown);
        InterstitialAd.shown.close();
        AppStart.idle(300);
        Dialog exit = ShadowDialog.getLatestDialog();
        assertTrue(exit.isShowing());
        ((androidx.appcompat.app.AlertDialog) exit).getButton(Dialog.BUTTON_POSITIVE).performClick();
        AppStart.idle(100);
        assertTrue(main.isFinishing());
    }

    private static void remoteConfig(String json) throws Exception {
        File file = new File("target/standin/remote_config.json");
        java.nio.file.Files.write(file.toPath(), json.getBytes(java.nio.charset.StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }
}
