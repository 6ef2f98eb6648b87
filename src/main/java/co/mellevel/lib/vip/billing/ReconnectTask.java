/*
 * Wraps the wrapper's refresh in a Runnable, so the refresh can run wherever a task is expected.
 */
package co.mellevel.lib.vip.billing;

class ReconnectTask implements Runnable {
    final BillingClientWrapper billingClient;

    ReconnectTask(BillingClientWrapper billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void run() {
        this.billingClient.refresh();
    }
}
