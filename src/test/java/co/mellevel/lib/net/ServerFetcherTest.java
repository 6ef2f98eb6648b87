package co.mellevel.lib.net;

import static co.mellevel.lib.net.ConnectStep.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ConnectParams;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.KeyedPort;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;
import co.mellevel.lib.stat.b.TaskPriority;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerFetcherTest {
    @After
    public void tearDown() {
        StandIns.tearDown();
    }

    @Test
    public void startActivatesThenFetchesPingsRanksAndUploadsServers() throws Exception {
        Application app = StandIns.setUp();
        List<ConnectStep> steps = StandIns.recordSteps(app);
        int uploads = StandIns.api.pingResults.size();

        VpnManager.getInstance(app).onInitialized();
        StandIns.await(() -> steps.contains(STEP_FINISH) && StandIns.api.pingResults.size() > uploads);

        assertEquals(Arrays.asList(STEP_ACTIVATE, STEP_REFRESH_USER_INFO, STEP_ACTIVATE_SUCCESS, STEP_GET_SERVER,
                STEP_GET_SERVER_FROM_API, STEP_GET_SERVER_SUCCESS, STEP_FILTER_SERVER, STEP_FILTER_SERVER_SUCCESS,
                STEP_PING_SERVER, STEP_PING_SERVER_SUCCESS, STEP_PING_SERVER_IPSEC, STEP_PING_SERVER_SUCCESS_IPSEC,
                STEP_FINISH), steps);
        UserInfo saved = new com.google.gson.Gson().fromJson(read(app, "user.dat"), UserInfo.class);
        assertEquals(ServerCache.userInfo.userId, saved.userId);
        assertFalse(saved.userToken.isEmpty());
        assertFalse(read(app, "server_offline.ser").startsWith("{"));

        // OpenVPN: every answering port kept (plain and obscured), the closed one dropped, best server first
        List<ServerInfo> valid = ServerCache.validServers;
        assertEquals(Arrays.asList("127.0.0.1", "127.0.0.2"), hosts(valid));
        ServerInfo de = valid.get(0);
        List<String> ports = new ArrayList<>();
        for (ConnectParams port : de.getPorts()) {
            assertTrue(port.delay > 0);
            ports.add(port.proto + port.port + (port instanceof KeyedPort ? "k" : ""));
        }
        ports.sort(null);
        assertEquals(Arrays.asList("tcp21443", "tcp21444k", "udp21194", "udp21195k"), ports);
        assertTrue(de.ping > 0 && valid.get(1).ping > 0);
        assertEquals(hosts(valid), hosts(VpnUtils.loadValidServers(app)));
        // IPsec: a TCP connect to port 80
        assertEquals(Arrays.asList("127.0.0.3"), hosts(ServerCache.cachedServers));
        assertTrue(ServerCache.cachedServers.get(0).ping > 0);

        JSONObject upload = StandIns.api.pingResults.get(StandIns.api.pingResults.size() - 1);
        assertEquals(ServerCache.userInfo.userId, upload.getInt("user_id"));
        assertEquals(2, upload.getJSONArray("valid").length());
        assertEquals("127.0.0.3", upload.getJSONArray("valid_ipsec").getJSONObject(0).getString("host"));
    }

    @Test
    public void savedUserIsLoadedAtStartAndNotActivatedAgain() throws Exception {
        Application app = StandIns.setUp();
        UserInfo user = VpnUtils.loadActivation(app);
        ServerCache.saveUser(app, user, false);
        List<ConnectStep> steps = StandIns.recordSteps(app);

        VpnManager.getInstance(app).onInitialized();
        StandIns.await(() -> steps.contains(STEP_FINISH));

        assertEquals(user.userId, ServerCache.userInfo.userId);
        assertFalse(steps.contains(STEP_ACTIVATE));
        assertTrue(steps.contains(STEP_GET_SERVER_FROM_API));
    }

    @Test
    public void refusedAppGetsFailToAuthorize() throws Exception {
        Application app = StandIns.setUp();
        StandIns.api.refusedPackages.add(app.getPackageName());
        List<ConnectStep> steps = StandIns.recordSteps(app);

        new ServerFetcher(app, TaskPriority.HIGH).run();
        StandIns.await(() -> steps.contains(STEP_FAIL_TO_AUTHORIZE));

        assertEquals(Arrays.asList(STEP_ACTIVATE, STEP_FAIL_TO_AUTHORIZE), steps);
        assertNull(ServerCache.userInfo);
        assertFalse(new File(app.getFilesDir(), "user.dat").exists());
    }

    @Test
    public void serverListFallsBackToCacheThenRemoteConfig() throws Exception {
        Application app = StandIns.setUp();
        List<ConnectStep> steps = StandIns.recordSteps(app);
        new ServerFetcher(app, TaskPriority.HIGH).run();
        StandIns.await(() -> steps.contains(STEP_FINISH));
        assertTrue(steps.contains(STEP_GET_SERVER_FROM_API));

        StandIns.api.down = true;
        steps.clear();
        new ServerFetcher(app, TaskPriority.HIGH).run();
        StandIns.await(() -> steps.contains(STEP_FINISH));
        assertTrue(steps.contains(STEP_GET_SERVER_FROM_CACHE));
        assertEquals(ServerCache.validServers.toString(), 2, ServerCache.validServers.size());

        assertTrue(new File(app.getFilesDir(), "server_offline.ser").delete());
        String online = new String(Files.readAllBytes(new File("src/test/resources/standin/servers.json").toPath()),
                StandardCharsets.UTF_8);
        StandIns.remoteConfig(new JSONObject().put("online_servers", new JSONObject(online)).toString());
        steps.clear();
        new ServerFetcher(app, TaskPriority.HIGH).run();
        StandIns.await(() -> steps.contains(STEP_FINISH));
        assertTrue(steps.contains(STEP_GET_SERVER_ONLINE));
        assertNotEquals(0, ServerCache.validServers.size());
    }

    @Test
    public void portThatLostAProbeKeepsTheLatencyOfItsReplies() throws Exception {
        DatagramSocket lossy = new DatagramSocket(0, InetAddress.getByName("127.0.0.1")); // answers the first probe only
        new Thread(() -> {
            try {
                DatagramPacket probe = new DatagramPacket(new byte[64], 64);
                lossy.receive(probe);
                byte[] reply = new byte[22];
                reply[0] = 8 << 3;
                System.arraycopy(probe.getData(), 1, reply, 14, 8);
                Thread.sleep(5);
                lossy.send(new DatagramPacket(reply, reply.length, probe.getSocketAddress()));
            } catch (Exception ignored) {
            }
        }).start();
        ServerInfo server = new ServerInfo("DE");
        server.host = "127.0.0.1";
        server.addPort(new HostPort(server.host, "udp", lossy.getLocalPort()));

        PingTester tester = new PingTester();
        tester.setServer(server);
        tester.run();
        lossy.close();

        assertEquals(1, server.getPorts().size());
        assertTrue(String.valueOf(server.ping), server.ping > 0);
    }

    @Test
    public void ipsecLatencyIsTheConnectTime() throws Exception {
        StandIns.setUp();
        ServerInfo server = new ServerInfo("JP");
        server.host = "127.0.0.3";
        server.addPort(new HostPort(server.host, "tcp", 80));

        TcpPinger pinger = new TcpPinger();
        pinger.setServers(new ArrayList<>(Arrays.asList(server)));
        pinger.run();

        assertTrue(String.valueOf(server.ping), server.ping > 0 && server.ping < 100);
    }

    @Test
    public void atEqualPingTheLessLoadedServerRanksFirst() {
        ServerInfo idle = new ServerInfo("DE");
        idle.ping = 100;
        ServerInfo loaded = new ServerInfo("FR");
        loaded.ping = 100;
        loaded.load = 500;
        List<ServerInfo> servers = new ArrayList<>(Arrays.asList(loaded, idle));

        Collections.sort(servers);

        assertEquals(Arrays.asList(idle, loaded), servers);
    }

    private static List<String> hosts(List<ServerInfo> servers) {
        List<String> hosts = new ArrayList<>();
        for (ServerInfo server : servers) {
            hosts.add(server.host);
        }
        return hosts;
    }

    private static String read(Application app, String name) throws Exception {
        return new String(Files.readAllBytes(new File(app.getFilesDir(), name).toPath()), StandardCharsets.ISO_8859_1);
    }
}
