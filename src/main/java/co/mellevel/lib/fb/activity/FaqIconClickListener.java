/*
 * Opens the feedback screen as type "vip" when the FAQ footer icon is tapped, passing along the
 * email flag and user id.
 */
package co.mellevel.lib.fb.activity;

import android.content.Intent;
import android.view.View;

import co.mellevel.lib.feedback.IdRes;

class FaqIconClickListener implements View.OnClickListener {
    final ACFaqActivity faqActivity;

    FaqIconClickListener(ACFaqActivity faqActivity) {
        this.faqActivity = faqActivity;
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == IdRes.iv_app_icon) {
            Intent intent = new Intent(faqActivity, ACFeedbackActivity.class);
            intent.putExtra("type", "vip");
            intent.putExtra("email_required", faqActivity.emailRequired);
            intent.putExtra("user_id", faqActivity.userId);
            faqActivity.startActivity(intent);
            // Then leaves the FAQ screen, so going back from feedback does not return to it.
            faqActivity.onBackPressed();
        }
    }
}
