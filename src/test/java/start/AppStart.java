package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.content.pm.Signature;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import co.mellevel.lib.ACVpnService;

import com.freevpn.vpnprivate.vpnmaster.R;

import standin.ApiServer;
import standin.VpnProbeServer;

/**
 * The app's start in its host: the stand-in servers on this machine, then the launcher activity of the manifest
 * as a device would start it; every activity the app starts is started in turn, and each screen is saved as a
 * picture in target/screens/. The user's taps are the few a first run needs (ask for the trial, skip the guide,
 * connect and allow the VPN, close the rate prompt, pick another server, disconnect, open the menu, sign in with Google, back, close the exit
 * ad).
 * Run: mvn -B -o test -Dtest=AppStart (-Dapi.port=0 puts the API stand-in on a free port instead of the manifest's).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");
    private int shot;

    private static ApiServer api;
    private static int apiPort;
    private static final java.util.List<VpnProbeServer> probes = new java.util.ArrayList<>();

    /**
     * The VPN API on the port of the manifest's vpn_sdk_api1 (or on the given port, and the app's meta-data then
     * points there; 0 = any free one) and the probe side of every server in the server-list file; started once
     * per JVM, the probes again after stopProbes().
     */
    public static ApiServer startStandIns(File serverList, Integer port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.os.Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (api == null) {
            if (port == null) {
                port = new java.net.URI(metaData.getString("vpn_sdk_api1")).getPort();
            } else if (port == 0) {
                try (java.net.ServerSocket free = new java.net.ServerSocket()) {
                    free.setReuseAddress(false);
                    free.bind(new java.net.InetSocketAddress("127.0.0.1", 0));
                    port = free.getLocalPort();
                }
            }
            api = new ApiServer(port, serverList, new File("target/standin"));
            api.start();
            api.trustInThisJvm();
            apiPort = port;
        }
        metaData.putString("vpn_sdk_api1", "https://127.0.0.1:" + apiPort + "/");
        // the feedback reports' host (ACFeedbackActivity): the API stand-in takes them
        System.setProperty("feedback.url", "https://127.0.0.1:" + apiPort + "/fb/v1/reports/");
        if (!probes.isEmpty()) return api;
        JSONObject list = new JSONObject(new String(Files.readAllBytes(serverList.toPath()), StandardCharsets.UTF_8));
        JSONObject ports = list.getJSONObject("config").getJSONObject("openvpn");
        JSONArray servers = list.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            VpnProbeServer probe = new VpnProbeServer(server.getString("host_ip"), 5 * (i + 1));
            probes.add(probe);
            if (server.getInt("service_type") == 4) {
                probe.accept(80);
                continue;
            }
            JSONObject own = server.has("config") ? server.getJSONObject("config").getJSONObject("ports") : null;
            listen(probe, own != null ? own : ports.getJSONObject("ports"), null);
            if (own == null) {
                listen(probe, ports.getJSONObject("prior_ports"), ports.getJSONObject("prior_ports").getString("obscure-key"));
            }
        }
        return api;
    }

    /** The VPN servers go away (their probe side stops answering). */
    public static void stopProbes() {
        for (VpnProbeServer probe : probes) probe.close();
        probes.clear();
    }

    private static void listen(VpnProbeServer probe, JSONObject ports, String key) throws Exception {
        JSONArray udp = ports.optJSONArray("udp");
        for (int i = 0; udp != null && i < udp.length(); i++) probe.udp(udp.getInt(i), key);
        JSONArray tcp = ports.optJSONArray("tcp");
        for (int i = 0; tcp != null && i < tcp.length(); i++) probe.tcp(tcp.getInt(i), key);
    }

    /** The package signed, as an installed app is. */
    public static void sign(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
    }

    private static ServiceController<ACVpnService> service;
    private static int startId;

    /**
     * Advances the main looper's clock; the VPN service starts and stops the app asked for meanwhile reach
     * ACVpnService as the system delivers them.
     */
    public static void step(Duration duration) {
        // in 4 ms ticks, so that a message that posts itself a few ms later runs in its turn, as on a device (idleFor
        // runs only what is due at the end of its span)
        org.robolectric.shadows.ShadowLooper looper = shadowOf(Looper.getMainLooper());
        looper.idle();
        for (long t = 0; t < duration.toMillis(); t += 4) {
            looper.idleFor(Duration.ofMillis(Math.min(4, duration.toMillis() - t)));
        }
        drawFrame();
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            if (!ACVpnService.class.getName().equals(intent.getComponent().getClassName())) continue;
            if (service == null) {
                service = Robolectric.buildService(ACVpnService.class, intent).create();
            }
            service.withIntent(intent).startCommand(0, ++startId);
            shadowOf(Looper.getMainLooper()).idle();
        }
        while (shadowOf(app).getNextStoppedService() != null) {
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    private static final java.util.List<Activity> shown = new java.util.ArrayList<>();
    private static Bitmap frame;

    /**
     * The display's part: the host draws no frames, so the screens on show are drawn here at each step (view
     * animations run as their views are drawn).
     */
    static void drawFrame() {
        for (Activity activity : shown) {
            if (activity.isFinishing() || activity.isDestroyed()) continue;
            View decor = activity.getWindow().getDecorView();
            if (decor.getWidth() == 0) continue;
            if (frame == null || frame.getWidth() != decor.getWidth() || frame.getHeight() != decor.getHeight()) {
                frame = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            }
            // the frame's time, which ViewRootImpl sets as it draws
            Object attachInfo = org.robolectric.util.ReflectionHelpers.getField(decor, "mAttachInfo");
            org.robolectric.util.ReflectionHelpers.setField(attachInfo, "mDrawingTime", android.os.SystemClock.uptimeMillis());
            decor.draw(new Canvas(frame));
        }
    }

    /** Lets the app run for this long (clock and, at a tenth of it, real time for the threads). */
    public static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            step(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    /** Lets the app run until the condition holds (at most millis). */
    public static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            step(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Ends the VPN service the run started. */
    public static void stopService() {
        if (service != null) {
            service.destroy();
            service = null;
        }
    }

    /** The intent the device's launcher sends: the manifest's launcher activity. */
    public static Intent launcher() {
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(intent, 0).get(0);
        return intent.setClassName(info.activityInfo.packageName, info.activityInfo.name);
    }

    /** Starts the activity of an intent the app sent, as the system would. */
    public static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        shown.add(controller.get());
        return controller.get();
    }

    /**
     * The main screen's location label: the server list opens, the row of the tab is tapped and the list's result goes
     * back to the main screen, as the system hands it; the list is returned.
     */
    public static Activity pickServer(Activity main, int tab, int row) throws Exception {
        main.findViewById(R.id.server_location_tv).performClick();
        Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(main.getApplication()).getNextStartedActivity();
        Activity list = start(open);
        com.google.android.material.tabs.TabLayout tabs = list.findViewById(R.id.layout_tab);
        await(() -> tabs.getTabCount() > tab, 5000);
        tabs.getTabAt(tab).select();
        idle(1000);
        androidx.recyclerview.widget.RecyclerView rows = ((androidx.fragment.app.FragmentPagerAdapter) ((androidx.viewpager.widget.ViewPager)
                list.findViewById(R.id.view_pager)).getAdapter()).getItem(tab).getView().findViewById(R.id.rv_server);
        rows.findViewHolderForAdapterPosition(row).itemView.performClick();
        shadowOf(main).receiveResult(open, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());
        return list;
    }

    /** The host of the API stand-in's last connection log, "" before any: the app sends it from its task pool, where
     *  the main screen's server fetch may hold it up. */
    public static String lastLoggedHost(ApiServer api) {
        int size = api.connectionLogs.size();
        return size == 0 ? "" : api.connectionLogs.get(size - 1).optString("host");
    }

    void picture(String name, View view) throws Exception {
        SCREENS.mkdirs();
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        File file = new File(SCREENS, String.format("%02d-%s.png", ++shot, name));
        try (OutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("screen: " + name + " -> " + file);
    }

    void picture(String name, Activity activity) throws Exception {
        picture(name, activity.getWindow().getDecorView());
    }

    /** The dialog on show, once it is laid out (at most 5 s). */
    Dialog pictureOfDialog(String name) throws Exception {
        await(() -> {
            Dialog d = ShadowDialog.getLatestDialog();
            return d != null && d.isShowing() && d.getWindow().getDecorView().getWidth() > 0;
        }, 5000);
        Dialog dialog = ShadowDialog.getLatestDialog();
        picture(name, dialog.getWindow().getDecorView());
        return dialog;
    }

    /** The activity the app started last (the system starts it); the app's earlier ones stay as they are. */
    Activity follow(Application app) throws Exception {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next == null) return null;
        if (next.getComponent() == null) {
            System.out.println("intent: " + next);
            return null;
        }
        Activity activity = start(next);
        idle(500);
        picture(activity.getClass().getSimpleName(), activity);
        return activity;
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // animation frames follow the clock, as on a device, instead of running out at once
        ShadowChoreographer.setPaused(true);
        ApiServer api = startStandIns(new File("src/test/resources/start/servers.json"), Integer.getInteger("api.port"));
        sign(app);

        Activity god = start(launcher());
        System.out.println("screen: " + god.getClass().getSimpleName() + " (routes, finishing: " + god.isFinishing() + ")");

        // first run: the guide; the user asks for the trial (the store answers unpaid), then skips
        Activity guide = follow(app);
        guide.findViewById(R.id.vip_trial_tv).performClick();
        idle(1000);
        picture("guide-after-trial", guide);
        guide.findViewById(R.id.close_tv).performClick();

        // the main screen: splash, then home
        Activity main = follow(app);
        idle(1000);
        picture("splash", main);
        idle(4000);
        picture("home", main);
        await(() -> co.mellevel.lib.server.ServerCache.validServers.size() > 0, 30000);
        main.findViewById(R.id.connect_iv).performClick();
        idle(500);
        // the system's VPN consent: the user allows it
        Intent consent = shadowOf(main).getNextStartedActivityForResult().intent;
        shadowOf(app).getNextStartedActivity();
        System.out.println("screen: VPN consent (system) " + consent);
        org.robolectric.shadows.ShadowVpnService.setPrepareResult(null);
        shadowOf(main).receiveResult(consent, Activity.RESULT_OK, null);
        idle(1500);
        picture("connecting", main);
        await(() -> co.mellevel.lib.VpnManager.getInstance(app).isVpnRunning(), 30000);
        idle(3000);
        picture("connected", main);
        // the first connection is when the rate prompt is due; the user closes it
        pictureOfDialog("rate-prompt").cancel();
        idle(500);

        // the location label: the user picks the other server of the free tab while connected (the first went to the
        // fastest, Frankfurt, row 1); a tunnel to it replaces the first
        String first = co.mellevel.lib.VpnManager.getInstance(app).getCurrentServer().area;
        int logs = api.connectionLogs.size();
        picture("server-list-picked", pickServer(main, 1, 2));
        await(() -> api.connectionLogs.size() > logs, 30000);
        idle(3000);
        picture("connected-to-picked", main);
        System.out.println("connection log: " + first + " -> " + lastLoggedHost(api)
                + "; notification: " + shadowOf((android.app.NotificationManager) app.getSystemService(android.content.Context.NOTIFICATION_SERVICE))
                .getNotification(1000).extras.getCharSequence(android.app.Notification.EXTRA_TITLE));

        // disconnect: the big button asks first
        main.findViewById(R.id.connect_iv).performClick();
        idle(1000);
        pictureOfDialog("disconnect-dialog").findViewById(R.id.disconnect_done_tv).performClick();
        await(() -> !co.mellevel.lib.VpnManager.getInstance(app).isVpnRunning(), 10000);
        idle(3000);
        picture("disconnected", main);

        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        idle(1000);
        picture("menu", main);
        // the user signs in with the Google account the device holds (the account server answers: not VIP)
        shadowOf(android.accounts.AccountManager.get(app)).addAccount(new android.accounts.Account("user@example.com", "com.google"));
        main.findViewById(R.id.googleSignTv).performClick();
        idle(500);
        Intent picker = shadowOf(main).getNextStartedActivityForResult().intent;
        System.out.println("screen: Google account picker (stand-in) " + picker);
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, picker);
        await(() -> !api.accounts.isEmpty(), 10000);
        idle(2000);
        picture("menu-signed-in", main);
        main.onBackPressed();
        idle(1000);

        // back: the exit ad, and when the user closes it, the exit dialog
        main.onBackPressed();
        idle(500);
        System.out.println("screen: exit ad (interstitial stand-in) " + com.google.android.gms.ads.InterstitialAd.shown);
        if (com.google.android.gms.ads.InterstitialAd.shown != null) {
            com.google.android.gms.ads.InterstitialAd.shown.close();
        }
        idle(500);
        pictureOfDialog("exit-dialog");
        stopService();
        stopProbes();
        api.stop();
    }
}
