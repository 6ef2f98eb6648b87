package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.OpenVpnHelper;
import co.mellevel.lib.server.VpnPrefs;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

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
    public void tearDown() {
        VpnHost.tearDown();
    }

    private void start() throws Exception {
        app = VpnHost.setUp();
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

        vpn.onConnectFailed();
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

        assertEquals(Arrays.asList("connecting 127.0.0.3", "connected 127.0.0.3"), listener.events);
        assertEquals("ipsec", VpnHost.service.get().getProtocol());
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
}
