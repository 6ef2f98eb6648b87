/*
 * Shows an expandable FAQ list built from a JSON object whose key is a file name chosen by device
 * language. onCreate picks that name once into a static field that every instance and FaqLoader
 * share. It then either builds the list at once or hands a FaqLoader to the TaskExecutor;
 * the loader posts a FaqDisplayTask back to the UI thread, which calls showFaqList. showFaqList
 * reads the intent's type and email flag and sets a FaqAdapter. For vip types it first adds a
 * tappable footer, whose click opens the feedback screen with the stored email flag and user id.
 */
package co.mellevel.lib.fb.activity;

import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import co.mellevel.lib.common.ColorRes;
import co.mellevel.lib.feedback.DrawableRes;
import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.LayoutRes;
import co.mellevel.lib.feedback.StringResources;
import co.mellevel.lib.feedback.adapter.FaqAdapter;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskPriority;

import java.lang.ref.WeakReference;
import java.util.Locale;

import org.json.JSONObject;

public class ACFaqActivity extends AppCompatActivity {
    /**
     * Static, so the name picked by the first instance stays for later instances in the same
     * process. FaqLoader may also overwrite it with "faq.json" when the localized object comes
     * back null.
     */
    private static String faqFileName;

    private ExpandableListView faqList;
    /**
     * Set from the intent in showFaqList and forwarded by FaqIconClickListener to the feedback
     * screen.
     */
    boolean emailRequired = false;
    /**
     * Only assigned in addVipFooter, so it stays 0 unless the vip footer was added.
     */
    int userId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(StringResources.fb_text_faq));
        }

        setContentView(LayoutRes.activity_ac_faq);

        faqList = findViewById(IdRes.list_faq_questions);

        // Pick the FAQ file matching the device language
        if (TextUtils.isEmpty(faqFileName)) {
            faqFileName = "faq.json";
            if ("ru".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_ru.json";
            } else if ("in".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_in.json";

            } else if ("ar".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
                faqFileName = "faq_ar.json";
            }
        }

        // When the key is reported present, the object is read synchronously here. Otherwise the
        // read moves to the background executor and the list stays empty until FaqDisplayTask
        // runs.
        if (!FirebaseConfigManager.isKeyMissing(faqFileName)) {
            JSONObject faqJson = FirebaseConfigManager.getJsonObjectWithFallback(faqFileName);
            showFaqList(faqJson);
        } else {
            TaskExecutor.getInstance().execute(new FaqLoader(this));
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();
        StatAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        StatAgent.onResume(this);
    }

    void showFaqList(JSONObject faqJson) {
        String type = getIntent().getStringExtra("type");
        emailRequired = getIntent().getBooleanExtra("email_required", false);

        // A missing or empty type becomes "general"; only "vip" and "vip_user" get the footer.
        if (TextUtils.isEmpty(type)) {
            type = "general";
        }
        if ("vip".equals(type) || "vip_user".equals(type)) {
            // The footer is added before setAdapter, so it is in place when the list first binds.
            addVipFooter();
        }
        FaqAdapter faqAdapter = new FaqAdapter(this, type, faqJson);
        faqList.setAdapter(faqAdapter);
    }

    private void addVipFooter() {
        View footView = getLayoutInflater().inflate(LayoutRes.layout_ac_more_faq, null);
        ImageView ivMoreFaq = footView.findViewById(IdRes.iv_app_icon);
        PorterDuffColorFilter filter = new PorterDuffColorFilter(getResources().getColor(ColorRes.colorFbPrimary), PorterDuff.Mode.SRC_OUT);
        Drawable drawable = getResources().getDrawable(DrawableRes.ic_ac_fb_more_faq);
        drawable.setColorFilter(filter);
        ivMoreFaq.setImageDrawable(drawable);
        userId = getIntent().getIntExtra("user_id", 0);

        // iconClickListener is an instance-field initializer, so it is already set when onCreate
        // reaches this point.
        ivMoreFaq.setOnClickListener(iconClickListener);
        faqList.addFooterView(footView);
    }

    private View.OnClickListener iconClickListener = new FaqIconClickListener(this);

    /**
     * Holds the activity weakly, so a pending load does not keep a closed screen alive. It reports
     * IMMEDIATE as its priority ordinal, while FeedbackSubmitTask reports LOW.
     */
    static class FaqLoader implements Runnable, Prioritized {
        private TaskPriority priority = TaskPriority.IMMEDIATE;
        private WeakReference<ACFaqActivity> activityRef;

        FaqLoader(ACFaqActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            if (activityRef.get() == null) {
                return;
            }

            JSONObject faqJson = FirebaseConfigManager.getJsonObjectWithFallback(faqFileName);
            // Fall back to the default FAQ file
            if (faqJson == null) {
                faqFileName = "faq.json";
                faqJson = FirebaseConfigManager.getJsonObjectWithFallback(faqFileName);
            }

            // The reference is read again because the activity may have been collected during the
            // read. Nothing is posted if both reads returned null.
            ACFaqActivity activity = activityRef.get();
            if (activity != null && faqJson != null) {
                activity.runOnUiThread(new FaqDisplayTask(this, activity, faqJson));
            }
        }
    }
}
