/*
 * Retry handler of the retry dialog: it shows the transform dialog and asks the wrapper to
 * reconnect, and onSetupFinished then closes that dialog.
 */
package co.mellevel.lib.vip.billing;

import android.content.DialogInterface;

class RetryClickListener implements DialogInterface.OnClickListener {
    final BillingAgent agent;

    RetryClickListener(BillingAgent agent) {
        this.agent = agent;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int index) {
        if (this.agent.billingClient != null) {
            this.agent.showTransformDialog();
            this.agent.billingClient.retryConnection();
        }

    }
}
