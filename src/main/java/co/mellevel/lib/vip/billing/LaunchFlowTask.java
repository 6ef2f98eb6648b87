/*
 * Opens the Play purchase screen for one SKU and type, with optional old SKUs for an upgrade, and
 * turns the synchronous result code into a listener call.
 */
package co.mellevel.lib.vip.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingFlowParams;

import java.util.ArrayList;

class LaunchFlowTask implements Runnable {
    final BillingClientWrapper billingClient;
    final ArrayList oldSkus;
    final String sku;
    final String type;
    final Activity activity;

    LaunchFlowTask(BillingClientWrapper billingClient, ArrayList oldSkus, String sku, String type, Activity activity) {
        this.billingClient = billingClient;
        this.oldSkus = oldSkus;
        this.sku = sku;
        this.type = type;
        this.activity = activity;
    }

    @Override
    public void run() {
        BillingFlowParams params = BillingFlowParams.newBuilder().setSku(this.sku).setType(this
                .type).setOldSkus(this.oldSkus).build();
        int responseCode = this.billingClient.client.launchBillingFlow(this.activity, params);
        // 0 needs nothing more; 5 and -2 reach onPurchaseError with their code; any other code
        // calls onBillingUnavailable, which shows the retry prompt.
        switch (responseCode) {
            case 0:
                break;
            case 5:
            case -2:
                this.billingClient.listener.onPurchaseError(responseCode);
                break;
            default:
                this.billingClient.listener.onBillingUnavailable();
        }

    }
}
