/*
 * Gathers owned in-app purchases and, where subscriptions are supported, owned subscriptions, then
 * passes the combined result to handlePurchasesResult. A subscription query that fails or returns
 * nothing leaves the in-app result unchanged.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

class QueryPurchasesTask implements Runnable {
    final BillingClientWrapper billingClient;

    QueryPurchasesTask(BillingClientWrapper billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void run() {
        if (this.billingClient.client == null) {
            return;
        }
        Purchase.PurchasesResult result = this.billingClient.client.queryPurchases("inapp");
        if (this.billingClient.areSubscriptionsSupported()) {
            Purchase.PurchasesResult subscription = this.billingClient.client
                    .queryPurchases("subs");
            if (subscription != null && subscription.getResponseCode() == 0 && subscription
                    .getPurchasesList() != null && !subscription.getPurchasesList().isEmpty()) {
                // Appends into the list held by the in-app result, so handlePurchasesResult sees
                // both kinds in one list.
                result.getPurchasesList().addAll(subscription.getPurchasesList());
            }
        }

        BillingClientWrapper.handlePurchasesResult(this.billingClient, result);
    }
}
