/*
 * Passes SKU detail results unchanged to the listener held by the QuerySkuDetailsTask that created
 * this forwarder.
 */
package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.List;

class SkuDetailsForwarder implements SkuDetailsResponseListener {
    final QuerySkuDetailsTask querySkuTask;

    SkuDetailsForwarder(QuerySkuDetailsTask querySkuTask) {
        this.querySkuTask = querySkuTask;
    }

    @Override
    public void onSkuDetailsResponse(int responseCode, List<SkuDetails> skuList) {
        this.querySkuTask.listener.onSkuDetailsResponse(responseCode, skuList);
    }
}
