package co.mellevel.lib.fb.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ExpandableListView;

import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.adapter.FeedbackAdapter;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.Collections;
import java.util.function.BooleanSupplier;

import standin.ApiServer;
import start.AppStart;

@RunWith(RobolectricTestRunner.class)
public class FeedbackScreensTest {

    // the config loads on the task executor and comes back to the main thread
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    @Test
    public void faqListsTypeAndVipFooterOpensFeedback() throws Exception {
        FirebaseConfigManager.init(RuntimeEnvironment.getApplication(), 0);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ACFaqActivity.class)
                .putExtra("type", "vip").putExtra("email_required", true).putExtra("user_id", 7);
        ACFaqActivity faq = Robolectric.buildActivity(ACFaqActivity.class, start).setup().get();
        ExpandableListView list = faq.findViewById(IdRes.list_faq_questions);
        waitFor(() -> list.getExpandableListAdapter() != null);

        assertEquals(1, list.getExpandableListAdapter().getGroupCount());
        list.expandGroup(0);
        assertTrue(((String) list.getExpandableListAdapter().getChild(0, 0)).startsWith("Restore your purchase"));

        faq.findViewById(IdRes.iv_app_icon).performClick();
        Intent feedback = shadowOf(faq).getNextStartedActivity();
        assertEquals(ACFeedbackActivity.class.getName(), feedback.getComponent().getClassName());
        assertEquals("vip", feedback.getStringExtra("type"));
        assertTrue(feedback.getBooleanExtra("email_required", false));
        assertEquals(7, feedback.getIntExtra("user_id", 0));
    }

    @Test
    public void faqForATypeWithoutAListIsEmpty() throws Exception {
        FirebaseConfigManager.init(RuntimeEnvironment.getApplication(), 0);
        Intent start = new Intent(RuntimeEnvironment.getApplication(), ACFaqActivity.class).putExtra("type", "vip_user");
        ACFaqActivity faq = Robolectric.buildActivity(ACFaqActivity.class, start).setup().get();
        ExpandableListView list = faq.findViewById(IdRes.list_faq_questions);
        waitFor(() -> list.getExpandableListAdapter() != null);
        assertEquals(0, list.getExpandableListAdapter().getGroupCount()); // faq.json has general and vip only
    }

    @Test
    public void adapterWithOnlyAUserIdShowsARecycledRowsOwnItem() throws Exception {
        FirebaseConfigManager.init(RuntimeEnvironment.getApplication(), 0);
        ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class).setup().get();
        waitFor(() -> activity.questionList.getAdapter() != null);
        RecyclerView.Adapter adapter = new FeedbackAdapter(activity, activity.items, Collections.singletonMap("user_id", 5));
        activity.questionList.setAdapter(adapter);
        shadowOf(Looper.getMainLooper()).idle();
        RecyclerView.ViewHolder row = activity.questionList.findViewHolderForLayoutPosition(1);
        row.itemView.performClick();
        ((EditText) row.itemView.findViewById(IdRes.et_question_detail)).setText("No handshake");

        // the checked, typed row recycled for the second question, which is neither
        adapter.bindViewHolder(row, 2);
        assertFalse(((CheckBox) row.itemView.findViewById(IdRes.cb_question)).isChecked());
        assertEquals("", ((EditText) row.itemView.findViewById(IdRes.et_question_detail)).getText().toString());
        assertEquals("No handshake", activity.items.get(1).getBean().getHint());
    }

    @Test
    public void submitValidatesThenPostsReportAndContactOpensMail() throws Exception {
        // the API stand-in as the start runs it, which points the app's feedback.url at it
        ApiServer api = AppStart.startStandIns(new File("src/test/resources/start/servers.json"), 0);
        try {
            FirebaseConfigManager.init(RuntimeEnvironment.getApplication(), 0);
            Intent start = new Intent(RuntimeEnvironment.getApplication(), ACFeedbackActivity.class)
                    .putExtra("email_required", true).putExtra("user_id", 5).putExtra("token", "tk");
            ACFeedbackActivity activity = Robolectric.buildActivity(ACFeedbackActivity.class, start).setup().get();
            waitFor(() -> activity.questionList.getAdapter() != null);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(5, activity.items.size()); // header, 3 questions, footer

            activity.findViewById(IdRes.btn_submit).performClick();
            assertEquals("Please choose at least one problem", ShadowToast.getTextOfLatestToast());
            activity.questionList.findViewHolderForLayoutPosition(1).itemView.performClick();
            ((EditText) activity.questionList.findViewHolderForLayoutPosition(1).itemView
                    .findViewById(IdRes.et_question_detail)).setText("No handshake");
            activity.findViewById(IdRes.btn_submit).performClick();
            assertEquals("Please fill in your e-mail", ShadowToast.getTextOfLatestToast());
            EditText email = activity.findViewById(IdRes.et_email);
            email.setText("user@");
            activity.findViewById(IdRes.btn_submit).performClick();
            assertEquals("Please check the e-mail address", ShadowToast.getTextOfLatestToast());

            email.setText("user@example.com");
            activity.findViewById(IdRes.btn_submit).performClick();
            waitFor(() -> !api.feedbacks.isEmpty());
            JSONObject report = api.feedbacks.get(0);
            assertEquals("user@example.com", report.getString("email"));
            assertEquals(5, report.getInt("user_id"));
            assertEquals("tk", report.getString("token"));
            assertEquals("Cannot connect", report.getJSONArray("questions").getJSONObject(0).getString("category"));
            assertEquals("No handshake", report.getJSONArray("questions").getJSONObject(0).getString("detail"));
            assertTrue(activity.successDialog.isShowing());
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            assertTrue(activity.isFinishing());

            // "contact us": a mail app is there, so a chooser opens with the report's subject
            Intent mail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:feedback@localhost"));
            ResolveInfo info = new ResolveInfo();
            info.activityInfo = new ActivityInfo();
            info.activityInfo.packageName = "mail.app";
            info.activityInfo.name = "Compose";
            shadowOf(activity.getPackageManager()).addResolveInfoForIntent(mail, info);
            activity.findViewById(IdRes.tv_contact_us).performClick();
            Intent chooser = shadowOf(activity).getNextStartedActivity();
            Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
            assertEquals("Android-Feedback", send.getStringExtra(Intent.EXTRA_SUBJECT));
        } finally {
            api.stop();
        }
    }
}
