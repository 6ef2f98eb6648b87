/*
 * Replaces the billing dialogs with a charge-failed prompt that cannot be cancelled, on the UI
 * thread of the activity captured by onPurchaseFailed. Both buttons share one
 * FeedbackClickListener that tells them apart by index: positive reruns verification and negative
 * opens feedback.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;

import androidx.appcompat.app.AlertDialog;

import co.mellevel.lib.core.R;
import co.mellevel.lib.server.ProxyServerPool;

import com.android.billingclient.api.Purchase;

class ChargeFailedTask implements Runnable {
    final BillingAgent agent;

    final Activity activity;

    final Purchase purchase;

    ChargeFailedTask(BillingAgent agent, Activity activity, Purchase purchase) {
        this.agent = agent;
        this.activity = activity;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        this.agent.dismissTransformDialog();
        this.agent.dismissChargeFailedDialog();
        this.agent.dismissRetryDialog();
        FeedbackClickListener feedback = new FeedbackClickListener(this);

        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setTitle(R.string.transform_error_title);
        builder.setMessage(R.string.error_charge_failed);
        builder.setPositiveButton(R.string.transform_retry, feedback);
        builder.setNegativeButton(R.string.transform_feedback, feedback);

        builder.setCancelable(false);

        // show() builds and displays the dialog in one step; storing it on the agent lets later
        // dismiss calls close it.
        this.agent.chargeFailedDialog = builder.show();
        // Moves ProxyServerPool to its next index each time this prompt appears.
        ProxyServerPool.advanceServerIndex();
    }
}
