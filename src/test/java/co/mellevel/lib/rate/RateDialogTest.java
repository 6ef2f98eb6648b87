package co.mellevel.lib.rate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.rate.activity.ACDataActivity;
import co.mellevel.lib.rate.activity.ACRateHintActivity;
import co.mellevel.lib.rate.anim.RatePrefs;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class RateDialogTest {
    private FragmentActivity activity;
    private RateDialogFragment dialog;

    @Before
    public void showPromptAfterConnection() {
        activity = Robolectric.setupActivity(FragmentActivity.class);
        FirebaseConfigManager.init(activity, 0);
        RateManager.loadDefaultConfig(); // assets/rating_config.json: new users see the first 2 attempts
        assertTrue(RateManager.shouldShowRate(activity, "conn_succ"));
        dialog = RateManager.createRateRequest(activity, "conn_succ");
        assertNotNull(dialog);
        dialog.show(activity.getSupportFragmentManager(), "rate_conn_succ");
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void tapStar(int id) {
        dialog.getView().findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(320));
    }

    private static void remoteRatingConfig(String json) throws Exception {
        File values = File.createTempFile("remote", ".json");
        Files.writeString(values.toPath(), json == null ? "{}" : new JSONObject().put("rating_config", json).toString());
        System.setProperty("remote.config", values.getPath());
        FirebaseRemoteConfig.getInstance().fetch(0);
        FirebaseRemoteConfig.getInstance().activateFetched();
        System.clearProperty("remote.config");
    }

    @Test
    public void remoteConfigWithoutScenesOrWithAnUnknownConditionLoads() throws Exception {
        try {
            remoteRatingConfig("{\"common\": {\"new_max_rate_count\": 5}}");
            RateManager.loadDefaultConfig();
            assertFalse(RateManager.shouldShowRate(activity, "conn_succ"));

            remoteRatingConfig("{\"common\": {\"new_max_rate_count\": 5}, \"conditions\": {\"c1\": {}},"
                    + " \"scene\": {\"conn_succ\": {\"enable\": true, \"condition\": \"c9\"}}}");
            RateManager.loadDefaultConfig();
            assertTrue(RateManager.shouldShowRate(activity, "conn_succ")); // still among a new user's first 2
        } finally {
            remoteRatingConfig(null);
        }
    }

    @Test
    public void lowStarOpensFeedbackPanelAndStopsPrompting() {
        boolean[] feedback = {false};
        dialog.setFeedbackListener(() -> feedback[0] = true);
        View panel = dialog.getView().findViewById(R.id.rate_feedback_panel_layout);
        assertEquals(View.GONE, panel.getVisibility());

        tapStar(R.id.rate_star3_copy_iv);
        assertEquals(3, RatePrefs.getInt(activity, "click_star_num"));
        assertEquals(View.VISIBLE, panel.getVisibility());
        dialog.getView().findViewById(R.id.feedback_tv).performClick();
        assertTrue(feedback[0]);
        assertFalse(RateManager.shouldShowRate(activity, "conn_succ"));
        assertTrue(RateManager.canPromptRate(activity, "conn_succ"));
    }

    @Test
    public void fiveStarsOpenStoreListingAndHint() {
        tapStar(R.id.rate_star5_iv);
        Intent data = shadowOf(activity).getNextStartedActivity();
        assertEquals(ACDataActivity.class.getName(), data.getComponent().getClassName());
        assertEquals(15, data.getIntExtra("back_seconds_limit", 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ACRateHintActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        ActivityController<ACDataActivity> controller = Robolectric.buildActivity(ACDataActivity.class, data).create().start();
        Intent store = shadowOf(controller.get()).getNextStartedActivity();
        assertEquals("market://details?id=" + activity.getPackageName(), store.getDataString());
        // back from the store within back_seconds_limit: the rating does not count
        controller.stop().restart().start();
        assertTrue(controller.get().isFinishing());
        assertEquals(0, RatePrefs.getInt(activity, "click_star_num"));
    }
}
