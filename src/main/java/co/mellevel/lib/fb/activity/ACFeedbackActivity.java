/*
 * Collects the categories a user checks and an optional email, then sends them as a JSON report.
 * onCreate reads intent extras, wires the views and fills the list from the
 * "feedback_questions.json" config string. That happens at once or through a FeedbackLoader that
 * posts a FeedbackDisplayTask to the UI thread. showQuestions wraps the parsed QuestionBeans in
 * ViewModels, with a header first and a footer last; SubmitClickListener and buildReport rely on
 * that order to reach the email field. The fields are package-private because the listener and
 * task classes read and write them, and sending runs in FeedbackSubmitTask off the UI thread.
 */
package co.mellevel.lib.fb.activity;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import co.mellevel.lib.feedback.IdRes;
import co.mellevel.lib.feedback.LayoutRes;
import co.mellevel.lib.common.MenuRes;
import co.mellevel.lib.feedback.StringResources;
import co.mellevel.lib.feedback.adapter.FeedbackAdapter;
import co.mellevel.lib.core.net2.DeviceInfo;
import co.mellevel.lib.core.net2.HttpRequester;
import co.mellevel.lib.feedback.other.QuestionBean;
import co.mellevel.lib.feedback.other.ViewModel;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.a.FirebaseConfigManager;
import co.mellevel.lib.stat.b.TaskExecutor;
import co.mellevel.lib.stat.b.Prioritized;
import co.mellevel.lib.stat.b.TaskPriority;

import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ACFeedbackActivity extends AppCompatActivity {
    /**
     * Always this activity. DismissFinishListener casts it back to AppCompatActivity to finish it.
     */
    Context context;

    RecyclerView questionList;
    /**
     * Created on each submit by SubmitClickListener and dismissed by DismissDialogTask.
     */
    Dialog successDialog;
    /**
     * Order is header (type 0), one row per question (type 1), then footer (type 2). The footer
     * must stay last, because the email is read from position items.size() - 1.
     */
    ArrayList<ViewModel<QuestionBean>> items = new ArrayList<>();
    /**
     * Refilled on every submit tap from the checked rows.
     */
    ArrayList<QuestionBean> selectedQuestions = new ArrayList<>();
    boolean emailRequired;

    /**
     * -1 when the extra is absent. Only the value 9 keeps config priorities for categories other
     * than "Others".
     */
    private int source;
    /**
     * Read by onCreateOptionsMenu; cleared for type "vip" or when the "faq" extra is false.
     */
    private boolean showFaqMenu = true;

    private int userId = 0;
    private String token = "";

    @SuppressLint("ClickableViewAccessibility")
    private void initViews() {
        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setTitle(getString(StringResources.ac_feedback_title));
        }

        questionList = findViewById(IdRes.rv_questions);
        // Any touch on the list hides the soft keyboard. The listener returns false, so scrolling
        // and clicks still work.
        questionList.setOnTouchListener(new HideKeyboardListener(this));

        Button btnSubmit = findViewById(IdRes.btn_submit);
        btnSubmit.setOnClickListener(new SubmitClickListener(this));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = this;
        source = getIntent().getIntExtra("fb_source", -1);
        emailRequired = getIntent().getBooleanExtra("email_required", false);
        userId = getIntent().getIntExtra("user_id", 0);
        token = getIntent().getStringExtra("token");
        String type = getIntent().getStringExtra("type");
        boolean faq = getIntent().getBooleanExtra("faq", true);
        // A screen opened from the FAQ footer carries type "vip", so it shows no FAQ menu entry.
        if ("vip".equals(type) || !faq) {
            showFaqMenu = false;
        }

        // The layout must be set before initViews, which looks up its views by id.
        setContentView(LayoutRes.activity_ac_feedback);
        initViews();

        // Same choice as the FAQ screen: read synchronously when the key is reported present,
        // otherwise load in the background.
        if (!FirebaseConfigManager.isKeyMissing("feedback_questions.json")) {
            String confString = FirebaseConfigManager.getStringValue("feedback_questions.json");
            showQuestions(confString);
        } else {
            TaskExecutor.getInstance().execute(new FeedbackLoader(this));
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true shows the inflated FAQ item; otherwise the default menu handling applies.
        if (showFaqMenu) {
            MenuInflater inflater = getMenuInflater();
            inflater.inflate(MenuRes.menu_ac_fb_faq, menu);
            return true;
        } else {
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (item.getItemId() == IdRes.action_faq) {
            // Started with no extras, so the FAQ screen falls back to type "general" and shows no
            // footer.
            startActivity(new Intent(context, ACFaqActivity.class));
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

    void showQuestions(String confString) {
        ArrayList<QuestionBean> fbQuestions = parseQuestions(confString);
        for (QuestionBean bean : fbQuestions) {
            items.add(new ViewModel<>(1, bean));
        }

        // Footer at the end, header at the start
        items.add(items.size(), new ViewModel<QuestionBean>(2));
        items.add(0, new ViewModel<QuestionBean>(0));
        // Passes the email flag, plus the user id only when it is nonzero, to the adapter.
        Map<String, Object> extra = new HashMap<>();
        extra.put("email_required", emailRequired);
        if (userId != 0) {
            extra.put("user_id", userId);
        }
        FeedbackAdapter adapter = new FeedbackAdapter(this, items, extra);
        questionList.setLayoutManager(new LinearLayoutManager(this));
        questionList.hasFixedSize();
        questionList.setAdapter(adapter);

        // Logged each time the list is shown, including after an asynchronous load.
        StatAgent.logEvent(this, "fb_show");
    }


    /**
     * Must run on the UI thread because it reads the footer's email view. The report starts from
     * DeviceInfo's base, then adds app type, user id, token, email and one {category, detail}
     * object per question, with detail being the hint or "". On JSONException the partly filled
     * report is still returned.
     */
    JSONObject buildReport(List<QuestionBean> questions) {
        JSONObject report = new JSONObject();
        try {
            report = DeviceInfo.buildInfoJson(context);
            report.put("app_type", DeviceInfo.getAppType(context));
            report.put("user_id", userId);
            // token may be null when the extra was absent; org.json's put with a null value
            // removes the key instead of storing it.
            report.put("token", token);
            // The holder is null when the footer row is not laid out, and the email is then sent
            // as "".
            FeedbackAdapter.FooterHolder footerHolder = (FeedbackAdapter.FooterHolder) questionList.findViewHolderForLayoutPosition(items.size() - 1);
            String email = footerHolder == null ? "" : footerHolder.emailInput.getText().toString();
            report.put("email", email);
            JSONArray array = new JSONArray();
            for (QuestionBean bean : questions) {
                JSONObject question = new JSONObject();
                question.put("category", bean.getCategory());
                question.put("detail", TextUtils.isEmpty(bean.getHint()) ? "" : bean.getHint());
                array.put(question);
            }
            report.put("questions", array);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return report;
    }

    /**
     * A null or empty string yields an empty list. A JSONException stops parsing but keeps the
     * questions already added.
     */
    private ArrayList<QuestionBean> parseQuestions(String confString) {
        ArrayList<QuestionBean> questions = new ArrayList<>();
        if (TextUtils.isEmpty(confString)) {
            return questions;
        }
        try {
            JSONArray questionsArray = new JSONArray(confString);
            for (int i = 0; i < questionsArray.length(); i++) {
                JSONObject jo = (JSONObject) questionsArray.get(i);
                QuestionBean bean = new QuestionBean();
                bean.setCategory(jo.optString("category"));
                bean.setDesc(jo.optString("description"));
                bean.setPriority(jo.optInt("priority"));
                bean.setTips(jo.optString("tips"));
                // Example: "Others" with a non-empty default_expand_item takes that text as its
                // hint and priority 9. "Others" without the extra keeps its config priority. Any
                // other category with source -1 and config priority 5 becomes 1; with source 9 it
                // stays 5.
                if (TextUtils.equals(bean.getCategory(), "Others")) {
                    String content = getIntent().getStringExtra("default_expand_item");
                    if (!TextUtils.isEmpty(content)) {
                        bean.setHint(content);
                        bean.setPriority(9);
                    }
                } else if (source != 9) {
                    bean.setPriority(1);
                }
                questions.add(bean);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return questions;
    }

    /**
     * Works like FaqLoader, but it posts only a non-empty string and has no fallback key.
     */
    static class FeedbackLoader implements Runnable, Prioritized {
        private TaskPriority priority = TaskPriority.IMMEDIATE;
        private WeakReference<ACFeedbackActivity> activityRef;

        private FeedbackLoader(ACFeedbackActivity activity) {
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
            String jsonStr = FirebaseConfigManager.getStringValue("feedback_questions.json");
            ACFeedbackActivity activity = activityRef.get();
            if (!TextUtils.isEmpty(jsonStr) && activity != null) {
                activity.runOnUiThread(new FeedbackDisplayTask(this, activity, jsonStr));
            }
        }

    }

    /**
     * Receives a report already built on the UI thread, so only the network post runs on the
     * executor.
     */
    static class FeedbackSubmitTask implements Runnable, Prioritized {
        private TaskPriority priority = TaskPriority.LOW;

        private JSONObject report;

        FeedbackSubmitTask(JSONObject report) {
            this.report = report;
        }

        @Override
        public int getPriority() {
            return priority.ordinal();
        }

        @Override
        public void run() {
            try {
                // A failure is only printed. The success dialog has already been shown by then,
                // since this task runs independently of it.
                HttpRequester.getInstance().post(System.getProperty("feedback.url", "https://feedback.example/fb/v1/reports/"), null, report);
            } catch (URISyntaxException | JSONException | IOException e) {
                e.printStackTrace();
            }
        }
    }
}
