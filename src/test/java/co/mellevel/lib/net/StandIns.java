package co.mellevel.lib.net;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.VpnProbeServer;

/** Host set-up for the server-part tests: the stand-in servers on loopback and a signed package. */
final class StandIns {
    static final String KEY = "standinkey";
    static ApiServer api;

    /** Starts the stand-ins once per JVM, signs the package and clears the part's state left by earlier tests. */
    static Application setUp() throws Exception {
        if (api == null) {
            api = new ApiServer(18443, new File("src/test/resources/standin/servers.json"), new File("target/standin"));
            api.start();
            api.trustInThisJvm();
            new VpnProbeServer("127.0.0.1", 5).udp(21194, null).tcp(21443, null).udp(21195, KEY).tcp(21444, KEY);
            new VpnProbeServer("127.0.0.2", 40).tcp(21443, null);
            new VpnProbeServer("127.0.0.3", 0).accept(80);
        }
        api.down = false;
        api.refusedPackages.clear();
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        ReflectionHelpers.setStaticField(VpnManager.class, "instance", null);
        ServerCache.userInfo = null;
        ServerCache.validServers = new ArrayList<>();
        ServerCache.cachedServers = new ArrayList<>();
        ServerCache.serversByGroup.clear();
        ProxyServerPool.loadServers(app);
        remoteConfig("{}");
        return app;
    }

    /** Leaves no stat events of these tests to the tests that follow (the stat store is a JVM-wide singleton). */
    static void tearDown() {
        List<?> pending = ReflectionHelpers.getStaticField(StatAgent.class, "pendingEvents");
        pending.clear();
        ReflectionHelpers.setStaticField(StatRoomDatabase.class, "instance", null);
    }

    /** Gives the Remote Config stand-in these values. */
    static void remoteConfig(String json) throws Exception {
        File file = new File("target/standin/remote_config.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /** Records the steps ServerFetcher broadcasts. */
    static List<ConnectStep> recordSteps(Context context) {
        List<ConnectStep> steps = new ArrayList<>();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                steps.add((ConnectStep) intent.getSerializableExtra("step"));
            }
        }, new IntentFilter(OpenVpnHelper.getActivateAction(context)), Context.RECEIVER_NOT_EXPORTED);
        return steps;
    }

    /** Runs the main looper until the condition holds (30 s at most). */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }
}
