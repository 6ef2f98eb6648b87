/*
 * Relays Play consume results to the wrapper's listener, swapping the arguments into the
 * token-then-code order that onConsumed takes.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.ConsumeResponseListener;

class ConsumeForwarder implements ConsumeResponseListener {
    final BillingClientWrapper billingClient;

    ConsumeForwarder(BillingClientWrapper billingClient) {
        this.billingClient = billingClient;
    }

    @Override
    public void onConsumeResponse(int responseCode, String token) {
        this.billingClient.listener.onConsumed(token, responseCode);
    }
}
