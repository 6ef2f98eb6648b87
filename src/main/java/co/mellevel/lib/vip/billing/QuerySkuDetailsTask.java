/*
 * Builds a details query for the given SKUs and type and runs it asynchronously; the answer
 * reaches the caller's listener through a SkuDetailsForwarder holding this task.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class QuerySkuDetailsTask implements Runnable {
    final BillingClientWrapper billingClient;
    final List skus;
    final String type;
    final SkuDetailsResponseListener listener;

    QuerySkuDetailsTask(BillingClientWrapper billingClient, List skus, String type, SkuDetailsResponseListener listener) {
        this.billingClient = billingClient;
        this.skus = skus;
        this.type = type;
        this.listener = listener;
    }

    @Override
    public void run() {
        SkuDetailsParams.Builder builder = SkuDetailsParams.newBuilder();
        builder.setSkusList(this.skus).setType(this.type);
        // client is read at run time, so the task must run after the wrapper has one; each run
        // makes a new forwarder.
        this.billingClient.client.querySkuDetailsAsync(builder.build(), new SkuDetailsForwarder
                (this));
    }
}
