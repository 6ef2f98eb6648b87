package co.mellevel.lib.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.core.net2.HttpRequester;
import co.mellevel.lib.e.net.RequestHelper;
import co.mellevel.lib.model.HostPort;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.model.UserInfo;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnPrefs;
import co.mellevel.lib.server.VpnUtils;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServerReportsTest {
    @After
    public void tearDown() {
        StandIns.tearDown();
    }

    @Test
    public void remainQueryMakesVipFollowTheReply() throws Exception {
        Application app = StandIns.setUp();
        UserInfo user = VpnUtils.loadActivation(app);
        user.getVipInfo().setRequestTime(System.currentTimeMillis());
        user.getVipInfo().setExpireTime(System.currentTimeMillis() + 86400000L);
        ServerCache.saveUser(app, user, false);
        assertTrue(ServerCache.isVip());
        List<ConnectStep> steps = StandIns.recordSteps(app);

        new RemainQueryTask(app, user).run();
        StandIns.await(() -> !steps.isEmpty());

        assertFalse(ServerCache.isVip());
        assertFalse(ServerCache.loadUser(app).isVip());
        assertEquals(Arrays.asList(ConnectStep.STEP_REFRESH_USER_INFO), steps);
    }

    @Test
    public void connectionLogIsReported() throws Exception {
        Application app = StandIns.setUp();
        ServerCache.userInfo = VpnUtils.loadActivation(app);
        ServerInfo server = new ServerInfo("DE");
        server.host = "127.0.0.1";
        server.addPort(new HostPort(server.host, "udp", 21194));

        new ReportConnectionLogTask.ConnectionLogBuilder(app).setTimeMillis(System.currentTimeMillis() - 1500)
                .setCheckRecent(true).setServer(server).setServerIndex(0).setConnCount(3).setDailyConnCount(1)
                .build().run();

        JSONObject log = StandIns.api.connectionLogs.get(StandIns.api.connectionLogs.size() - 1);
        assertEquals(ServerCache.userInfo.userToken, log.getString("token"));
        assertEquals("127.0.0.1/udp/21194", log.getString("host") + "/" + log.getString("protocol") + "/" + log.getInt("port"));
        assertTrue(log.getLong("conn_time") >= 1500);
        assertEquals(3, VpnPrefs.getVisibleConnectCount(app));
    }

    @Test
    public void failedServerIsReplacedByItsAnsweringBackup() throws Exception {
        Application app = StandIns.setUp();
        ServerInfo failed = new ServerInfo("DE");
        failed.host = "127.0.0.9";
        ServerInfo backup = new ServerInfo("DE");
        backup.host = "127.0.0.2";
        backup.addPort(new HostPort(backup.host, "tcp", 21443));
        ServerCache.serversByGroup.put(VpnUtils.buildServerKey(failed), new ArrayList<>(Arrays.asList(backup)));
        List<Intent> replaced = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                replaced.add(intent);
            }
        }, new IntentFilter(OpenVpnHelper.getReplaceValidServerAction(app)), Context.RECEIVER_NOT_EXPORTED);

        Thread worker = new Thread(() -> ServerCache.switchServer(app, failed));
        worker.start();
        worker.join();
        StandIns.await(() -> !replaced.isEmpty());

        assertEquals("127.0.0.9", ((ServerInfo) replaced.get(0).getSerializableExtra("old_server")).host);
        assertEquals("127.0.0.2", ((ServerInfo) replaced.get(0).getSerializableExtra("new_server")).host);
        assertTrue(ServerCache.serversByGroup.get(VpnUtils.buildServerKey(failed)).isEmpty());
    }

    @Test
    public void apiPoolTakesManifestAndRemoteUrlsByVipState() throws Exception {
        StandIns.setUp();
        StandIns.remoteConfig("{\"proxy_server_config\":{\"server\":[],\"vip\":[\"https://127.0.0.5:18443/\"]}}");

        ProxyServerPool.loadRemoteServers();

        for (int i = 0; i < 3; i++) {
            assertEquals("https://127.0.0.1:18443/", ProxyServerPool.pickServer());
            ProxyServerPool.advanceServerIndex();
        }
        assertEquals(Arrays.asList("127.0.0.1"), ProxyServerPool.resolveServerIps());
    }

    @Test
    public void purchaseBonusAndFeedbackArePosted() throws Exception {
        Application app = StandIns.setUp();

        assertEquals("{\"verified\":false}", RequestHelper.queryPurchase("{\"sku\":\"vip_month\"}"));
        assertEquals("{\"bonus\":false}", RequestHelper.queryBonus("{\"user_id\":1}"));
        assertEquals("{\"sku\":\"vip_month\"}", StandIns.api.purchases.get(StandIns.api.purchases.size() - 1));

        JSONObject report = new JSONObject().put("email", "user@example.org");
        String reply = HttpRequester.getInstance().post("https://127.0.0.1:18443/fb/v1/reports/", null, report);
        assertNotEquals(null, reply);
        assertEquals("user@example.org", StandIns.api.feedbacks.get(StandIns.api.feedbacks.size() - 1).getString("email"));
    }
}
