/*
 * Closes the transform, charge-failed and retry dialogs; the transform dismissal is itself posted
 * again to the UI thread.
 */
package co.mellevel.lib.vip.billing;

class DismissDialogsTask implements Runnable {
    final BillingAgent agent;

    DismissDialogsTask(BillingAgent agent) {
        this.agent = agent;
    }

    @Override
    public void run() {
        this.agent.dismissTransformDialog();
        this.agent.dismissChargeFailedDialog();
        this.agent.dismissRetryDialog();
    }
}
