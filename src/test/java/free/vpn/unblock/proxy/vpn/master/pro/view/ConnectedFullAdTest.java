package free.vpn.unblock.proxy.vpn.master.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.helper.AppEventLogger;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectedFullAdTest {

    /** Remote Config's ad_config: the given placements only. */
    public static void adConfig(Application app, String config) throws Exception {
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        String values = new org.json.JSONObject().put("ad_config", new org.json.JSONObject(config).toString()).toString();
        Files.write(file.toPath(), values.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseConfigManager.init(app, 0);
        AdManager.releaseAll();
    }

    /** Runs the main looper until the placement holds a loaded ad. */
    public static BaseAd awaitAd(String placement) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (AdManager.getAds(placement) != null && !AdManager.getAds(placement).isEmpty()
                    && AdManager.getAds(placement).get(0).isShowing()) {
                return AdManager.getAds(placement).get(0);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no ad for " + placement);
    }

    @Test
    public void connectedFullAdOpensTheFullPageForItsOwnPlacementWithTheAdmobNative() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        adConfig(app, "{'ad_placement':{'vpn_connected_full':{'config':['an']},'vpn_connected_full2':{'config':['an2']}},"
                + "'id_config':{'an':{'type':'native_advanced_admob','id':'admob-native-full'},"
                + "'an2':{'type':'native_advanced_admob','id':''}}}");
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        AppEventLogger.init(app);
        AppEventLogger.showAd(host, "vpn_connected_full");
        awaitAd("vpn_connected_full");

        new VpnStatusView(host).showConnectedFullAd();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("vpn_connected_full", page.getStringExtra("placement_name"));

        FullNativeAdActivity full = Robolectric.buildActivity(FullNativeAdActivity.class, page).setup().get();
        assertFalse(full.isFinishing());
        assertNotNull(full.findViewById(R.id.admobRootView));
        assertEquals("admob-native-full", ((TextView) full.findViewById(R.id.ad_headline)).getText().toString());
    }
}
