/*
 * Handles both buttons of the charge-failed prompt for the purchase held by ChargeFailedTask. The
 * positive button shows the transform dialog and starts a new verification thread for the same
 * purchase. Any other button opens ACFeedbackActivity, prefilled from remote config when
 * available.
 */
package co.mellevel.lib.vip.billing;

import android.content.DialogInterface;
import android.content.Intent;
import android.text.TextUtils;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.a.FirebaseConfigManager;

import org.json.JSONObject;

class FeedbackClickListener implements DialogInterface.OnClickListener {
    final ChargeFailedTask chargeFailedTask;

    FeedbackClickListener(ChargeFailedTask chargeFailedTask) {
        this.chargeFailedTask = chargeFailedTask;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        // -1 is DialogInterface.BUTTON_POSITIVE, the button set with setPositiveButton.
        if (index == -1) {
            this.chargeFailedTask.agent.showTransformDialog();
            (new VerifyPurchaseThread(this.chargeFailedTask.activity, this.chargeFailedTask.agent, this.chargeFailedTask
                    .purchase)).start();
        } else {
            JSONObject premiumPlanJson = FirebaseConfigManager.getRemoteJsonObject
                    ("premium_plan_feedback_config");
            // The built-in text is used only when the remote config object is missing; optString
            // returns an empty string for a missing key, and then neither text nor feedback source
            // is sent.
            String feedbackContent = "Can't become VIP after payment.";
            if (premiumPlanJson != null) {
                feedbackContent = premiumPlanJson
                        .optString("premium_plan_default_feedback");
            }

            Intent intent = new Intent(this.chargeFailedTask.activity, ACFeedbackActivity
                    .class);
            // User id and token are attached only when user info exists.
            if (ServerCache.userInfo != null) {
                intent.putExtra("user_id", ServerCache.userInfo.userId);
                intent.putExtra("token", ServerCache.userInfo.userToken);
            }

            if (!TextUtils.isEmpty(feedbackContent)) {
                intent.putExtra("default_expand_item", feedbackContent);
                intent.putExtra("fb_source", 9);
            }

            this.chargeFailedTask.activity.startActivity(intent);
        }

    }
}
