package co.mellevel.lib.vip.billing;

import android.app.Activity;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

// Owns the Play billing connection: each request runs at once when connected, else after the (re)connection.
// Connects when made and then queries the owned purchases.
public class BillingClientWrapper implements PurchasesUpdatedListener {

    interface BillingListener {
        void onSetupFinished(int responseCode);

        void onConsumed(String token, int responseCode);

        void onBillingUnavailable();

        void onPurchasesUpdated(List<Purchase> purchases);

        void onPurchaseError(int errorCode);
    }

    BillingClient client;
    BillingListener listener;
    boolean connected;
    Runnable pendingSetup;
    int setupResult = -1;

    BillingClientWrapper(Activity activity, BillingListener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(activity).setListener(this).build();
        startConnection(new ReconnectTask(this));
    }

    public boolean isReady() {
        return client != null && client.isReady();
    }

    public void startConnection(Runnable onConnected) {
        if (client != null) {
            client.startConnection(new BillingSetupListener(this, onConnected));
        }
    }

    private void execute(Runnable request) {
        if (connected) {
            request.run();
        } else {
            startConnection(request);
        }
    }

    public void retryConnection() {
        pendingSetup = new ReconnectTask(this);
        startConnection(null);
    }

    public void refresh() {
        execute(new QueryPurchasesTask(this));
    }

    public void launchBillingFlow(Activity activity, String sku, String type) {
        launchUpgradeFlow(activity, sku, null, type);
    }

    public void launchUpgradeFlow(Activity activity, String sku, ArrayList<String> oldSkus, String type) {
        execute(new LaunchFlowTask(this, oldSkus, sku, type, activity));
    }

    public void querySkuDetails(String type, List<String> skus, SkuDetailsResponseListener listener) {
        execute(new QuerySkuDetailsTask(this, skus, type, listener));
    }

    public void consume(String token) {
        execute(new ConsumeTask(this, token, new ConsumeForwarder(this)));
    }

    public boolean areSubscriptionsSupported() {
        return client != null && client.isFeatureSupported("subscriptions") == 0;
    }

    public int getSetupResult() {
        return setupResult;
    }

    public void release() {
        if (client != null && client.isReady()) {
            client.endConnection();
        }
        client = null;
        connected = false;
    }

    static void handlePurchasesResult(BillingClientWrapper wrapper, Purchase.PurchasesResult result) {
        if (wrapper.client == null || result.getResponseCode() != 0) {
            return;
        }
        wrapper.onPurchasesUpdated(0, result.getPurchasesList());
    }

    @Override
    public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
        if (responseCode == 0) {
            listener.onPurchasesUpdated(purchases);
        } else {
            listener.onPurchaseError(responseCode);
        }
    }
}
