/*
 * Consumes a purchase's token on the UI thread for consumePurchase; when the client is not ready
 * the request is skipped, not queued.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

class ConsumePurchaseTask implements Runnable {
    final BillingAgent agent;
    final Purchase purchase;

    ConsumePurchaseTask(BillingAgent agent, Purchase purchase) {
        this.agent = agent;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        if (this.agent.billingClient.isReady()) {
            this.agent.billingClient.consume(this.purchase.getPurchaseToken());
        }

    }
}
