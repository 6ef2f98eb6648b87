package co.mellevel.lib.ad;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import co.mellevel.lib.ad.base.AdListenerAdapter;
import co.mellevel.lib.ad.base.BaseAd;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONObject;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Test input for the ad part: Remote Config values, the looper, and a listener that records the callbacks. */
final class AdTestSupport {
    /** Makes the Remote Config stand-in answer these values (key -> JSON object) from now on. */
    static void remoteConfig(Application app, JSONObject values) throws Exception {
        File file = File.createTempFile("remote", ".json");
        file.deleteOnExit();
        Files.write(file.toPath(), values.toString().getBytes(StandardCharsets.UTF_8));
        System.setProperty("remote.config", file.getPath());
        FirebaseConfigManager.init(app, 0);
    }

    /** Runs the main looper (and lets worker threads run) until the condition holds. */
    static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        return condition.getAsBoolean();
    }

    static final class Events extends AdListenerAdapter {
        final List<String> seen = new ArrayList<>();

        @Override
        public void onAdShown() {
            seen.add("open");
        }

        @Override
        public void onAdReloading(BaseAd ad) {
            seen.add("reload");
        }

        @Override
        public void onClick() {
            seen.add("click");
        }

        @Override
        public void onClose() {
            seen.add("close");
        }
    }
}
