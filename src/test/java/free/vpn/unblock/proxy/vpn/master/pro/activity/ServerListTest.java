package free.vpn.unblock.proxy.vpn.master.pro.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import co.mellevel.lib.VpnHost;
import co.mellevel.lib.VpnManager;
import co.mellevel.lib.model.ServerInfo;
import co.mellevel.lib.net.ServerFetcher;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.ArrayList;

import free.vpn.unblock.proxy.vpn.master.pro.TestHost;
import free.vpn.unblock.proxy.vpn.master.pro.fragment.ServerListFragment;
import standin.ApiServer;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class ServerListTest {

    private static RecyclerView rows(ServerListFragment page) {
        return page.getView().findViewById(R.id.rv_server);
    }

    private static String rowText(RecyclerView list, int position, int id) {
        return ((TextView) list.findViewHolderForAdapterPosition(position).itemView.findViewById(id)).getText().toString();
    }

    @Test
    public void tabsRowsRefreshPickAndDeepLink() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ApiServer api = AppStart.startStandIns(new File("src/test/resources/serverlist/servers.json"), 0);
        PackageInfo info = shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName());
        info.signatures = new Signature[]{new Signature("3082010a0282010100c0ffee")};
        ReflectionHelpers.setStaticField(VpnManager.class, "instance", null);
        ServerCache.userInfo = null;
        ServerCache.currentServer = null;
        ServerCache.validServers = new ArrayList<>();
        ServerCache.cachedServers = new ArrayList<>();
        ServerCache.serversByGroup.clear();
        ProxyServerPool.loadServers(app);
        TestHost.remoteConfig(app, "{}");
        try {
            ActivityController<ServerListActivity> controller = Robolectric.buildActivity(ServerListActivity.class).setup();
            ServerListActivity list = controller.get();
            TestHost.await(() -> list.pagerAdapter != null, 1000);
            assertEquals(2, list.tabLayout.getTabCount());
            ServerListFragment free = list.pagerAdapter.getItem(1);

            // nothing fetched yet: pulling the list down runs the fetch; the latency tests fill the tabs
            SwipeRefreshLayout.OnRefreshListener pull = ReflectionHelpers.getField(
                    free.getView().findViewById(R.id.layout_swipe_refresh), "mListener");
            pull.onRefresh();
            assertTrue(ServerFetcher.isRunning());
            assertTrue(TestHost.await(() -> list.tabLayout.getTabCount() == 3 && !ServerFetcher.isRunning(), 60000));
            TestHost.await(() -> false, 500);
            assertEquals("World Cup", ((TextView) list.tabLayout.getTabAt(0).getCustomView()).getText().toString());
            assertEquals(app.getString(R.string.main_fast), list.tabLayout.getTabAt(1).getText().toString());
            assertEquals(app.getString(R.string.network_free_server), list.tabLayout.getTabAt(2).getText().toString());

            // the free tab: the optimal location, then one row per area with its speed label
            list.tabLayout.getTabAt(2).select();
            TestHost.await(() -> false, 500);
            free = list.pagerAdapter.getItem(2);
            RecyclerView freeRows = rows(free);
            assertEquals(3, freeRows.getAdapter().getItemCount());
            assertEquals(app.getString(R.string.optimal_location), rowText(freeRows, 0, R.id.country_tv));
            for (int i = 1; i < 3; i++) {
                assertTrue(rowText(freeRows, i, R.id.area_tv).matches("Frankfurt|Paris"));
                assertEquals(app.getString(R.string.txt_free_server_speed), rowText(freeRows, i, R.id.signal_iv));
            }

            // a VIP-only row sends a free user to the subscription page
            list.tabLayout.getTabAt(1).select();
            TestHost.await(() -> false, 500);
            rows(list.pagerAdapter.getItem(1)).findViewHolderForAdapterPosition(0).itemView.performClick();
            Intent subscription = shadowOf(app).getNextStartedActivity();
            assertEquals(SubscriptionActivity.class.getName(), subscription.getComponent().getClassName());
            assertEquals("server", subscription.getStringExtra("from"));

            // picking a free server returns it, and the main screen connects to it
            list.tabLayout.getTabAt(2).select();
            TestHost.await(() -> false, 500);
            freeRows.findViewHolderForAdapterPosition(1).itemView.performClick();
            assertTrue(list.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
            Intent result = shadowOf(list).getResultIntent();
            ServerInfo picked = (ServerInfo) result.getSerializableExtra("select_node");
            assertNotNull(picked);
            ShadowVpnService.setPrepareResult(null); // the VPN consent given
            ShadowChoreographer.setPaused(true); // the connecting progress runs on the clock
            VpnManager.getInstance(app).onInitialized(); // as the app's start does (AppContext) for the manager reset above
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            VpnHost.Listener engine = new VpnHost.Listener();
            VpnManager.getInstance(app).addListener(engine);
            main.onActivityResult(101, Activity.RESULT_OK, result);
            assertTrue(picked.isSameAs(VpnManager.getInstance(app).getCurrentServer()));
            controller.destroy();
            AppStart.await(() -> engine.events.contains("connected " + picked.host), 30000);

            // connected, the other server picked through the location label: the tunnel ends, then one to the pick
            engine.events.clear();
            ServerInfo other = (ServerInfo) shadowOf(AppStart.pickServer(main, 2, 2)).getResultIntent().getSerializableExtra("select_node");
            AppStart.await(() -> engine.events.contains("connected " + other.host) && other.host.equals(AppStart.lastLoggedHost(api)), 30000);
            engine.events.removeIf("ready"::equals); // the main screen's own server fetch reports "ready" whenever it ends
            assertEquals("[disconnected, connecting " + other.host + ", connected " + other.host + "]", engine.events.toString());
            assertEquals(other.host, AppStart.lastLoggedHost(api));

            // "Optimal location" connects too, to the server the manager chooses
            engine.events.clear();
            AppStart.pickServer(main, 2, 0);
            AppStart.await(() -> engine.events.stream().anyMatch(event -> event.startsWith("connected ")), 30000);
            engine.events.removeIf("ready"::equals);
            assertTrue(engine.events.toString(), engine.events.toString()
                    .matches("\\[disconnected, connecting (127\\.0\\.8\\.\\d), connected \\1]"));

            // the deep link ?action=refresh (a push opens it through the main screen) runs the fetch again
            int fetches = api.pingResults.size();
            Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("vpnmaster://servers/list?action=refresh"));
            assertEquals(ServerListActivity.class.getName(),
                    app.getPackageManager().resolveActivity(link, 0).activityInfo.name);
            link.setClassName(app, ServerListActivity.class.getName());
            ServerListActivity linked = Robolectric.buildActivity(ServerListActivity.class, link).setup().get();
            TestHost.await(ServerFetcher::isRunning, 1000);
            assertTrue(ServerFetcher.isRunning());
            TestHost.await(() -> api.pingResults.size() > fetches, 60000); // the fetch reports its latency tests
            assertTrue(api.pingResults.size() > fetches);
        } finally {
            AppStart.stopService();
            api.stop();
        }
    }
}
