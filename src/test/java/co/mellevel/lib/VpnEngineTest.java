package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.net.RemainQueryTask;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.ConnRecord;
import co.mellevel.lib.stat.StatRoomDatabase;
import co.mellevel.lib.stat.b.TaskExecutor;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnEngineTest {
    private Application app;
    private VpnManager vpn;
    private final VpnHost.Listener listener = new VpnHost.Listener();
    private final List<Integer> statuses = new ArrayList<>();

    @After
    public void tearDown() throws Exception {
        VpnHost.tearDown();
    }

    private void start() throws Exception {
        app = VpnHost.setUp();
        init();
    }

    private void init() {
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                statuses.add(intent.getIntExtra("status", -1));
            }
        }, new IntentFilter(OpenVpnHelper.getBroadcastStatusAction(app)), Context.RECEIVER_NOT_EXPORTED);
        vpn = VpnManager.getInstance(app);
        vpn.addListener(listener);
        vpn.onInitialized();
    }

    @Test
    public void connectsOverOpenVpnToTheBestServer() throws Exception {
        start();
        int logs = VpnHost.api.connectionLogs.size();

        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("permission") && !ServerFetcher.isRunning());
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN; the screen asks again
        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.1") && VpnHost.api.connectionLogs.size() > logs);

        assertEquals(Arrays.asList("permission", "connecting 127.0.0.1", "connected 127.0.0.1"), listener.events);
        assertTrue(statuses.toString(), statuses.indexOf(2) >= 0 && statuses.indexOf(2) < statuses.lastIndexOf(8));
        assertEquals(Integer.valueOf(8), statuses.get(statuses.size() - 1));
        assertTrue(vpn.isVpnRunning());
        assertTrue(VpnHost.api.connectionLogs.get(logs).toString().contains("127.0.0.1"));
    }

    /** Consent given, the best server connected. */
    private void connect() throws Exception {
        start();
        ShadowVpnService.setPrepareResult(null);
        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.1"));
        assertTrue(vpn.isVpnRunning());
    }

    @Test
    public void disconnectStopsTheTunnelAndTheService() throws Exception {
        connect();

        vpn.disconnect();
        VpnHost.await(() -> listener.events.contains("disconnected"));
        VpnHost.step(Duration.ofSeconds(10));

        assertEquals(Integer.valueOf(0), statuses.get(statuses.size() - 1));
        assertFalse(vpn.isVpnRunning());
        assertNull(VpnHost.service);
    }

    @Test
    public void connectsOverIkev2WhenThatIsTheChosenProtocol() throws Exception {
        start();
        ShadowVpnService.setPrepareResult(null);
        vpn.setPreferredProtocol("ipsec"); // the user's choice, kept over the server list's
        vpn.clearDefaultProtocol();

        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.3"));

        // the background server fetch reports "ready" whenever it ends, before or after the connect
        listener.events.removeIf("ready"::equals);
        assertEquals(Arrays.asList("connecting 127.0.0.3", "connected 127.0.0.3"), listener.events);
        assertEquals("ipsec", VpnHost.service.get().getProtocol());
    }

    @Test
    public void ikev2ReconnectDropsNoPortsOnceRemoteConfigStopsDropping() throws Exception {
        start();
        VpnHost.remoteConfig("{\"drop_p2p\":{\"udp\":[6881,6889],\"tcp\":[6881,6889]}}");
        VpnUtils.setLongPref(app, "connect_time_stamp", System.currentTimeMillis());
        Intent ikev2 = new Intent(app, ACVpnService.class).putExtra("protocol", "ipsec")
                .putExtra("server_address", "127.0.0.3"); // the engine's start of an IKEv2 connect
        app.startService(ikev2);
        VpnHost.await(() -> statuses.contains(8));
        Object charon = ReflectionHelpers.getField(VpnHost.service.get(), "charonProxy");
        assertEquals(6881, (int) ReflectionHelpers.getField(charon, "mDropUdpStartPort"));

        ACVpnService.setAllowConnect(false); // the engine's disconnect; the service stays for the next connect
        VpnHost.await(() -> statuses.contains(0));
        VpnHost.remoteConfig("{\"drop_p2p\":{\"enable_ipsec\":false}}");
        statuses.clear();
        app.startService(ikev2);
        VpnHost.await(() -> statuses.contains(8));

        assertEquals(Arrays.asList(2, 8), statuses);
        assertEquals(0, (int) ReflectionHelpers.getField(charon, "mDropUdpStartPort"));
        assertEquals(0, (int) ReflectionHelpers.getField(charon, "mDropTcpEndPort"));
    }

    @Test
    public void notificationShowsTheStateThenTheTrafficAndCanBeSwitchedOff() throws Exception {
        connect();
        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        VpnHost.await(() -> title(notifications).startsWith("\u2193"));

        assertTrue(title(notifications), title(notifications).matches("\u2193.+/s .+ - \u2191.+/s .+"));
        Notification foreground = shadowOf(VpnHost.service.get()).getLastForegroundNotification();
        assertNotNull(foreground);

        ACVpnService.setForeground(app, false);
        assertTrue(shadowOf(VpnHost.service.get()).isForegroundStopped());
        assertFalse(VpnPrefs.getNotificationStatus(app, true));
    }

    private static String title(NotificationManager notifications) {
        Notification notification = shadowOf(notifications).getNotification(1000);
        return notification == null ? "" : String.valueOf(notification.extras.getCharSequence(Notification.EXTRA_TITLE));
    }

    @Test
    public void failsOverToTheNextPortThenToTheNextServerTheFailedOnesBackup() throws Exception {
        start();
        VpnHost.await(() -> listener.events.contains("ready") && !ServerFetcher.isRunning()); // servers tested
        ServerInfo slow = server("127.0.0.5");
        ConnectParams second = slow.getPorts().get(1);
        VpnHost.probes.get("127.0.0.5").down = true; // off the air once tested: no port comes up within 20 s
        ShadowVpnService.setPrepareResult(null);
        ServerInfo pick = new ServerInfo("DE");
        pick.host = "127.0.0.5";

        vpn.setCurrentServer(pick);
        VpnHost.await(() -> listener.events.stream().anyMatch(event -> event.startsWith("next port")));
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.7"));

        assertEquals(Arrays.asList("ready", "connecting 127.0.0.5", "next port " + second.proto + second.port,
                "next server 127.0.0.7", "connected 127.0.0.7"), listener.events);
        // the group's backup took the place after the failed server
        assertEquals(ServerCache.validServers.indexOf(slow) + 1, ServerCache.validServers.indexOf(server("127.0.0.7")));
        // scores: a point off per failed attempt; the connect counted
        ConnRecord failed = StatRoomDatabase.getInstance(app).connDao().findByServerIp("127.0.0.5");
        assertEquals(Arrays.asList(4, 2), Arrays.asList(failed.score, failed.connTimes));
        ConnRecord backup = StatRoomDatabase.getInstance(app).connDao().findByServerIp("127.0.0.7");
        assertEquals(Arrays.asList(6, 1), Arrays.asList(backup.score, backup.connTimes));
    }

    @Test
    public void switchesToIkev2WhenNoOpenVpnServerIsLeft() throws Exception {
        app = VpnHost.setUp();
        VpnHost.api.down = true; // the list comes from remote config, with IKEv2 servers only
        VpnHost.remoteConfig("{\"online_servers\":{\"config\":{\"ipsec\":{\"eap_user\":\"standin\","
                + "\"eap_passwd\":\"c3RhbmRpbg==\"}},\"servers\":[{\"country\":\"JP\",\"host_ip\":\"127.0.0.3\","
                + "\"service_type\":4}]}}");
        init();
        ShadowVpnService.setPrepareResult(null);

        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.3"));

        // the background server fetch reports "ready" whenever it ends, before or after the connect
        listener.events.removeIf("ready"::equals);
        assertEquals(Arrays.asList("connecting 127.0.0.3", "connected 127.0.0.3"), listener.events);
        assertEquals("ipsec", vpn.getPreferredProtocol());
        assertEquals("ipsec", VpnHost.service.get().getProtocol());
    }

    @Test
    public void reconnectsToTheNextServerAfterADropWhereRemoteConfigSaysSo() throws Exception {
        connect();
        VpnHost.remoteConfig("{\"ping_config\":{\"reconnect\":true}}");

        VpnHost.probes.get("127.0.0.1").down = true; // the link goes quiet: openvpn restarts after 6 s
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.2"));

        assertEquals(Arrays.asList("connecting 127.0.0.1", "connected 127.0.0.1", "reconnecting",
                "next server 127.0.0.2", "connected 127.0.0.2"), listener.events);
        // the connect counted; the short, unasked-for end cost a point
        ConnRecord dropped = StatRoomDatabase.getInstance(app).connDao().findByServerIp("127.0.0.1");
        assertEquals(Arrays.asList(5, 1), Arrays.asList(dropped.score, dropped.connTimes));
    }

    @Test
    public void vipEndingWhileConnectedTurnsAutoSelectToFreeServers() throws Exception {
        app = VpnHost.setUp();
        UserInfo user = VpnUtils.loadActivation(app);
        RemainInfo paid = new RemainInfo(); // bought earlier (only a test sets paid)
        paid.setRequestTime(System.currentTimeMillis());
        paid.setExpireTime(System.currentTimeMillis() + 86400000L);
        user.setVipInfo(paid);
        ServerCache.saveUser(app, user, false);
        VpnPrefs.setUpdateUserInfoTime(app, System.currentTimeMillis());
        init();
        ShadowVpnService.setPrepareResult(null);
        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.4"));

        TaskExecutor.getInstance().execute(new RemainQueryTask(app, ServerCache.userInfo)); // the API knows no payment
        VpnHost.await(() -> server("127.0.0.4") == null);

        assertEquals(Arrays.asList("connecting 127.0.0.4", "connected 127.0.0.4"), listener.events);
        assertSame(ServerCache.validServers.get(0), vpn.getCurrentServer()); // the best free server is next
        assertFalse(VpnUtils.loadValidServers(app).stream().anyMatch(server -> server.host.equals("127.0.0.4")));
        assertTrue(vpn.isVpnRunning());
    }

    private static ServerInfo server(String host) {
        for (ServerInfo server : ServerCache.validServers) {
            if (host.equals(server.host)) {
                return server;
            }
        }
        return null;
    }
}
