/*
 * Feeds Play Billing connection events into BillingClientWrapper's shared fields. Every setup
 * result reaches the wrapper's listener first. Only 0 marks it connected and runs the caller's
 * callback, then any queued pendingSetup, each only while a client exists. setupResult is written
 * last, so the listener still sees the previous value during its call.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.BillingClientStateListener;

class BillingSetupListener implements BillingClientStateListener {
    final BillingClientWrapper billingClient;
    final Runnable callback;

    BillingSetupListener(BillingClientWrapper billingClient, Runnable callback) {
        this.billingClient = billingClient;
        this.callback = callback;
    }

    @Override
    public void onBillingServiceDisconnected() {
        this.billingClient.connected = false;
    }

    @Override
    public void onBillingSetupFinished(int responseCode) {
        this.billingClient.listener.onSetupFinished(responseCode);
        if (responseCode == 0) {
            this.billingClient.connected = true;
            if (this.callback != null && this.billingClient.client != null) {
                this.callback.run();
            }

            if (this.billingClient.pendingSetup != null && this.billingClient.client != null) {
                this.billingClient.pendingSetup.run();
            }

            // Cleared after any 0 result, even when a missing client kept it from running, so it
            // is dropped rather than retried.
            this.billingClient.pendingSetup = null;
        }

        this.billingClient.setupResult = responseCode;
    }
}
