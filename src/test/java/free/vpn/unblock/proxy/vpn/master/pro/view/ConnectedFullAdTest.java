package free.vpn.unblock.proxy.vpn.master.pro.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import app.ads.helper.AdPreloader;


import com.freevpn.vpnprivate.vpnmaster.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;


import free.vpn.unblock.proxy.vpn.master.pro.TestHost;
import free.vpn.unblock.proxy.vpn.master.pro.activity.FullNativeAdActivity;

@RunWith(RobolectricTestRunner.class)
public class ConnectedFullAdTest {

    @Test
    public void connectedFullAdOpensTheFullPageForItsOwnPlacementWithTheAdmobNative() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        TestHost.adConfig(app, "{'ad_placement':{'vpn_connected_full':{'config':['an']},'vpn_connected_full2':{'config':['an2']}},"
                + "'id_config':{'an':{'type':'native_advanced_admob','id':'admob-native-full'},"
                + "'an2':{'type':'native_advanced_admob','id':''}}}");
        AppCompatActivity host = Robolectric.setupActivity(AppCompatActivity.class);
        AdPreloader.init(app);
        AdPreloader.preload(host, "vpn_connected_full");
        TestHost.awaitAd("vpn_connected_full");

        new VpnStatusView(host).showConnectedFullAd();
        Intent page = shadowOf(app).getNextStartedActivity();
        assertEquals("vpn_connected_full", page.getStringExtra("placement_name"));

        FullNativeAdActivity full = Robolectric.buildActivity(FullNativeAdActivity.class, page).setup().get();
        assertFalse(full.isFinishing());
        assertNotNull(full.findViewById(R.id.admobRootView));
        assertEquals("admob-native-full", ((TextView) full.findViewById(R.id.ad_headline)).getText().toString());
    }
}
