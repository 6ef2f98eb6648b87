package app.ads.helper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.telephony.TelephonyManager;

import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AdHelpersTest {
    @Test
    public void splashTimingsAndConnectionCountersFollowTheirConfigs() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkCountryIso("de");
        JSONObject values = new JSONObject()
                .put("splash_controller_config", "{'enable':true,'disallowed_countries':['IR'],'allowed_countries':[],'show_ad_at':1.5}")
                .put("connected_full_ad_config", "{'enable':true,'first_show_time':2,'show_times':2,'countries':['de']}")
                .put("failed_promotion_config", "{'enable':true,'first_show_time':3,'show_times':0,'countries':['US']}");
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseConfigManager.init(app, 0);

        assertTrue(SplashAdHelper.shouldShowSplashAd(app));
        assertEquals(1500, SplashAdHelper.getSplashDelayMillis("show_ad_at"));
        assertEquals(6000, SplashAdHelper.getSplashDelayMillis("total_seconds"));

        ConnectStateManager state = ConnectStateManager.getInstance(app);
        boolean[] shows = new boolean[5];
        for (int count = 1; count <= 4; count++) {
            state.setConnectedSuccCount(count);
            shows[count] = ConnectedFullAdHelper.shouldShowConnectedFullAd(app, state.getConnectedSuccCount());
        }
        assertEquals("[false, false, true, true, false]", java.util.Arrays.toString(shows));

        // the promotion's country list does not hold this device's country
        state.setFailedTimes(5);
        assertFalse(FailedPromotionHelper.shouldShowPromotion(app, state.getFailedTimes()));
    }
}
