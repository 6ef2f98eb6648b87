package free.vpn.unblock.proxy.vpn.master.pro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import co.mellevel.lib.ad.AdManager;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

/** Test input for the screens' tests: Remote Config values and the main looper. */
public final class TestHost {

    /** Makes the Remote Config stand-in answer these values (a JSON object: key -> value) from now on. */
    public static void remoteConfig(Application app, String values) throws Exception {
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), values.getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseConfigManager.init(app, 0);
    }

    /** Remote Config's ad_config: the given placements only. */
    public static void adConfig(Application app, String config) throws Exception {
        remoteConfig(app, new org.json.JSONObject().put("ad_config", new org.json.JSONObject(config).toString()).toString());
        AdManager.releaseAll();
        // the app loads the ad config on the first request after start
        org.robolectric.util.ReflectionHelpers.setStaticField(AdManager.class, "adGroups", null);
    }

    /** Runs the main looper (and lets other threads run) until the condition holds, at most the given time. */
    public static boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
        for (long t = 0; t < millis && !condition.getAsBoolean(); t += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    /** Runs the main looper until the placement holds a loaded ad. */
    public static BaseAd awaitAd(String placement) throws InterruptedException {
        if (!await(() -> AdManager.getAds(placement) != null && !AdManager.getAds(placement).isEmpty()
                && AdManager.getAds(placement).get(0).isLoaded(), 5000)) {
            throw new AssertionError("no ad for " + placement);
        }
        return AdManager.getAds(placement).get(0);
    }
}
