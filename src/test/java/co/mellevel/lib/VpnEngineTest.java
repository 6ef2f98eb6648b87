package co.mellevel.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import co.mellevel.lib.server.OpenVpnHelper;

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
        VpnHost.await(() -> listener.events.contains("permission"));
        ShadowVpnService.setPrepareResult(null); // the user allows the VPN; the screen asks again
        vpn.setCurrentServer(null);
        VpnHost.await(() -> listener.events.contains("connected 127.0.0.1") && VpnHost.api.connectionLogs.size() > logs);

        assertEquals(Arrays.asList("permission", "connecting 127.0.0.1", "connected 127.0.0.1"), listener.events);
        assertEquals(Integer.valueOf(2), statuses.get(0));
        assertEquals(Integer.valueOf(8), statuses.get(statuses.size() - 1));
        assertTrue(vpn.isVpnRunning());
        assertTrue(VpnHost.api.connectionLogs.get(logs).toString().contains("127.0.0.1"));
    }
}
