/*
 * Validates and sends feedback when submit is tapped. It collects the checked rows and requires at
 * least one, then checks the email against the required flag and the email pattern. It logs the
 * event and queues a FeedbackSubmitTask with a report built now, on the UI thread. Finally it
 * shows a success dialog that finishes the activity when dismissed, and schedules its dismissal
 * after 2000 ms.
 */
package co.mellevel.lib.fb.activity;

import android.app.Dialog;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import co.mellevel.lib.feedback.LayoutRes;
import co.mellevel.lib.feedback.StringResources;
import co.mellevel.lib.common.StyleRes;
import co.mellevel.lib.feedback.adapter.FeedbackAdapter;
import co.mellevel.lib.feedback.other.QuestionBean;
import co.mellevel.lib.feedback.other.ViewModel;
import co.mellevel.lib.stat.StatAgent;
import co.mellevel.lib.stat.b.TaskExecutor;

class SubmitClickListener implements View.OnClickListener {
    final ACFeedbackActivity activity;

    SubmitClickListener(ACFeedbackActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        QuestionBean selectedBean;
        // Cleared so that repeated taps do not add the same questions twice.
        activity.selectedQuestions.clear();
        boolean questionSelected = false;
        for (ViewModel<QuestionBean> model : activity.items) {
            if (model.isChecked()) {
                selectedBean = model.getBean();
                activity.selectedQuestions.add(selectedBean);
                questionSelected = true;
            }
        }
        if (!questionSelected) {
            Toast.makeText(activity.context, activity.context.getString(StringResources.fb_choose_question), Toast.LENGTH_SHORT).show();
            return;
        }
        String email = null;
        // If the footer row isn't bound, for example when scrolled off screen, email stays null.
        // With emailRequired true, that shows the "fill email" toast.
        FeedbackAdapter.FooterHolder footerHolder = (FeedbackAdapter.FooterHolder) activity.questionList.findViewHolderForLayoutPosition(activity.items.size() - 1);
        if (footerHolder != null) {
            email = footerHolder.emailInput.getText().toString();
        }
        if (activity.emailRequired && TextUtils.isEmpty(email)) {
            Toast.makeText(activity.context, activity.context.getString(StringResources.fb_fill_email), Toast.LENGTH_SHORT).show();
            return;
        } else if (!TextUtils.isEmpty(email) && !Patterns.EMAIL_ADDRESS.matcher(email).matches()) {
            Toast.makeText(activity.context, activity.context.getString(StringResources.fb_wrong_format_email), Toast.LENGTH_SHORT).show();
            return;
        }
        StatAgent.logEvent(activity.context, "fb_submit");

        // buildReport runs here because it reads the footer view, which must happen on the UI
        // thread.
        TaskExecutor.getInstance().execute(new ACFeedbackActivity.FeedbackSubmitTask(activity.buildReport(activity.selectedQuestions)));

        activity.successDialog = new Dialog(activity.context, StyleRes.TranslucentNoTitle);
        activity.successDialog.setContentView(LayoutRes.dialog_feedback_success);
        activity.successDialog.setOnDismissListener(new DismissFinishListener(this));
        activity.successDialog.show();

        // Close the success dialog after two seconds
        new Handler().postDelayed(new DismissDialogTask(this), 2000);
    }
}
