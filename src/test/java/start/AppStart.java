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

import com.freevpn.vpnprivate.vpnmaster.R;

import standin.ApiServer;
import standin.VpnProbeServer;

/**
 * The app's start in its host: the stand-in servers on this machine, then the launcher activity of the manifest
 * as a device would start it; every activity the app starts is started in turn, and each screen is saved as a
 * picture in target/screens/. The user's taps are the few a first run needs (close the guide, connect, open the
 * menu, back). Run: mvn -B -o test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {
    private static final File SCREENS = new File("target/screens");
    private int shot;

    /**
     * The VPN API on the port of the manifest's vpn_sdk_api1 (or on the given port, and the app's meta-data then
     * points there; 0 = any free one) and the probe side of every server in the server-list file.
     */
    public static ApiServer startStandIns(File serverList, Integer port) throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        android.os.Bundle metaData = shadowOf(app.getPackageManager())
                .getInternalMutablePackageInfo(app.getPackageName()).applicationInfo.metaData;
        if (port == null) {
            port = new java.net.URI(metaData.getString("vpn_sdk_api1")).getPort();
        } else if (port == 0) {
            try (java.net.ServerSocket free = new java.net.ServerSocket(0)) {
                port = free.getLocalPort();
            }
        }
        metaData.putString("vpn_sdk_api1", "https://127.0.0.1:" + port + "/");
        ApiServer api = new ApiServer(port, serverList, new File("target/standin"));
        api.start();
        api.trustInThisJvm();
        JSONObject list = new JSONObject(new String(Files.readAllBytes(serverList.toPath()), StandardCharsets.UTF_8));
        JSONObject ports = list.getJSONObject("config").getJSONObject("openvpn");
        JSONArray servers = list.getJSONArray("servers");
        for (int i = 0; i < servers.length(); i++) {
            JSONObject server = servers.getJSONObject(i);
            VpnProbeServer probe = new VpnProbeServer(server.getString("host_ip"), 5 * (i + 1));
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

    private static void listen(VpnProbeServer probe, JSONObject ports, String key) throws Exception {
        JSONArray udp = ports.optJSONArray("udp");
        for (int i = 0; udp != null && i < udp.length(); i++) probe.udp(udp.getInt(i), key);
        JSONArray tcp = ports.optJSONArray("tcp");
        for (int i = 0; tcp != null && i < tcp.length(); i++) probe.tcp(tcp.getInt(i), key);
    }

    /** The package signed, as an installed app is. */
    static void sign(Application app) throws Exception {
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
    }

    static void idle(long millis) throws InterruptedException {
        for (long t = 0; t < millis; t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
    }

    static void await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    /** Starts the activity of an intent the app sent, as the system would. */
    static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
        return controller.get();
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

    void pictureOfDialog(String name) throws Exception {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            picture(name, dialog.getWindow().getDecorView());
        }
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

        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        ResolveInfo info = app.getPackageManager().queryIntentActivities(launcher, 0).get(0);
        launcher.setClassName(info.activityInfo.packageName, info.activityInfo.name);
        Activity god = start(launcher);
        System.out.println("screen: " + god.getClass().getSimpleName() + " (routes, finishing: " + god.isFinishing() + ")");

        // first run: the guide; the user asks for the trial (the store answers unpaid), then skips
        Activity guide = follow(app);
        guide.findViewById(R.id.vip_trial_tv).performClick();
        idle(1000);
        pictureOfDialog("trial-answered");
        picture("guide-after-trial", guide);
        guide.findViewById(R.id.close_tv).performClick();

        // the main screen: splash, then home
        Activity main = follow(app);
        picture("splash", main);
        idle(4000);
        picture("home", main);
        await(() -> co.mellevel.lib.server.ServerCache.validServers.size() > 0, 30000);
        main.findViewById(R.id.connect_iv).performClick();
        idle(2000);
        picture("connecting", main);
        Activity other;
        while ((other = follow(app)) != null) {
            System.out.println("opened: " + other.getClass().getSimpleName());
        }
        idle(30000);
        picture("after-connect", main);
        pictureOfDialog("dialog-after-connect");

        ((androidx.drawerlayout.widget.DrawerLayout) main.findViewById(R.id.drawer_layout)).openDrawer(android.view.Gravity.START);
        idle(1000);
        picture("menu", main);
        main.onBackPressed();
        idle(1000);
        main.onBackPressed();
        idle(1000);
        pictureOfDialog("exit");
        picture("exit-screen", main);
        api.stop();
    }
}
