/*
 * Calls consumeAsync with a stored token and listener; client is read at run time, so it must be
 * set by the time this runs.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeTask implements Runnable {
    final BillingClientWrapper billingClient;
    final String token;
    final ConsumeResponseListener listener;

    ConsumeTask(BillingClientWrapper billingClient, String token, ConsumeResponseListener listener) {
        this.billingClient = billingClient;
        this.token = token;
        this.listener = listener;
    }

    @Override
    public void run() {
        this.billingClient.client.consumeAsync(this.token, this.listener);
    }
}
