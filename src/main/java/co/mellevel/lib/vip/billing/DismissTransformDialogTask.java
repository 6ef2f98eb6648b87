/*
 * Dismisses the agent's transform dialog on the UI thread, ignoring exceptions, and drops the
 * reference only if it was showing, so a hidden one stays cached.
 */
package co.mellevel.lib.vip.billing;

class DismissTransformDialogTask implements Runnable {
    final BillingAgent agent;

    DismissTransformDialogTask(BillingAgent agent) {
        this.agent = agent;
    }

    @Override
    public void run() {
        if (this.agent.transformDialog != null && this.agent.transformDialog.isShowing()) {
            try {
                this.agent.transformDialog.dismiss();
            } catch (Exception e) {
            }

            this.agent.transformDialog = null;
        }

    }
}
