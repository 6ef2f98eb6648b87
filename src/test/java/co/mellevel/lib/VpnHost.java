package co.mellevel.lib;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Looper;

import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.StatRoomDatabase;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import standin.VpnProbeServer;

/**
 * The VPN engine's host for the tests: the API and VPN-server stand-ins on loopback, a signed package, and
 * ACVpnService run as the system runs it: built when the app starts it, each later start delivered to it,
 * destroyed when the app stops it.
 */
public final class VpnHost {
    static ApiServer api;
    static ServiceController<ACVpnService> service;
    /** The VPN servers' probe sides by host; a test sets one down to take that server off the air. */
    static final Map<String, VpnProbeServer> probes = new HashMap<>();
    private static int startId;

    static Application setUp() throws Exception {
        if (api == null) {
            api = new ApiServer(18443, new File("src/test/resources/standin/servers.json"), new File("target/standin"));
            api.start();
            api.trustInThisJvm();
            probe("127.0.0.1", 5).udp(21194, null).tcp(21443, null).udp(21195, "standinkey").tcp(21444, "standinkey");
            probe("127.0.0.2", 40).tcp(21443, null);
            probe("127.0.0.3", 0).accept(80);
            probe("127.0.0.4", 10).udp(21194, null).tcp(21443, null).udp(21195, "standinkey").tcp(21444, "standinkey");
            // the Frankfurt group: .5 (slow) and .6 are picked with .1, .7 is kept as their backup
            probe("127.0.0.5", 400).tcp(21443, null).tcp(21445, null);
            probe("127.0.0.6", 100).tcp(21443, null);
            probe("127.0.0.7", 20).tcp(21443, null);
        }
        service = null;
        startId = 0;
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        ReflectionHelpers.setStaticField(VpnManager.class, "instance", null);
        ServerCache.userInfo = null;
        ReflectionHelpers.setStaticField(ServerCache.class, "vip", false);
        ServerCache.currentServer = null;
        ServerCache.validServers = new ArrayList<>();
        ServerCache.cachedServers = new ArrayList<>();
        ServerCache.serversByGroup.clear();
        ProxyServerPool.loadServers(app);
        remoteConfig("{}");
        return app;
    }

    private static VpnProbeServer probe(String host, long delayMillis) throws Exception {
        VpnProbeServer server = new VpnProbeServer(host, delayMillis);
        probes.put(host, server);
        return server;
    }

    static void tearDown() throws InterruptedException {
        api.down = false;
        for (VpnProbeServer probe : probes.values()) {
            probe.down = false;
        }
        if (service != null) {
            service.destroy();
            service = null;
        }
        for (int i = 0; i < 300 && ServerFetcher.isRunning(); i++) { // a test's server fetch ends in its test
            Thread.sleep(100);
        }
        for (Thread thread : Thread.getAllStackTraces().keySet()) { // the session saves its score as it ends
            if (thread.getName().equals("OpenVPNManagementThread")) {
                thread.join(5000);
            }
        }
        List<?> pending = ReflectionHelpers.getStaticField(StatAgent.class, "pendingEvents");
        pending.clear();
        ReflectionHelpers.setStaticField(StatRoomDatabase.class, "instance", null);
    }

    static void remoteConfig(String json) throws Exception {
        File file = new File("target/standin/remote_config.json");
        Files.write(file.toPath(), json.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
    }

    /**
     * Runs the main looper and the service's starts and stops until the condition holds (44 s at most). The looper
     * keeps a little behind the real clock, as a device's does: the connect timeout checks real time once its
     * handler delay has passed.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 400 && !condition.getAsBoolean(); i++) {
            step(Duration.ofMillis(100));
            Thread.sleep(110);
        }
        step(Duration.ZERO);
    }

    /** Advances the main looper's clock; the starts and stops the app asked for meanwhile reach the service. */
    static void step(Duration duration) {
        shadowOf(Looper.getMainLooper()).idleFor(duration);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent;
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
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

    /** Records what the engine tells its listener, in order. */
    public static class Listener implements ConnectCallback {
        public final List<String> events = new ArrayList<>();
        boolean allowNextPort = true;

        @Override
        public void onConnecting(ServerInfo server) {
            events.add("connecting " + (server == null ? null : server.host));
        }

        @Override
        public void onConnected(ServerInfo server) {
            events.add("connected " + (server == null ? null : server.host));
        }

        @Override
        public void onDisconnected(ServerInfo server) {
            events.add("disconnected");
        }

        @Override
        public long getConnectedDelay(ServerInfo server) {
            return 0;
        }

        @Override
        public boolean isServerValid(ServerInfo server) {
            events.add("next server " + server.host);
            return true;
        }

        @Override
        public boolean onErrorHandled(int port, String proto) {
            events.add("next port " + proto + port);
            return allowNextPort;
        }

        @Override
        public void onFailed(int errorCode, String message) {
            events.add("failed " + errorCode);
        }

        @Override
        public void onIntent(Intent intent) {
            events.add("permission");
        }

        @Override
        public void onServersReady() {
            events.add("ready");
        }

        @Override
        public void onReconnecting() {
            events.add("reconnecting");
        }
    }
}
