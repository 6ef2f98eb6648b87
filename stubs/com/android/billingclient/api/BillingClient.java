/*
 * Stand-in for Google Play Billing Library 1.x (not served here). There is no store: set-up answers OK, queries
 * answer OK with no purchases and no products, consumes answer OK, and every purchase flow ends cancelled
 * (USER_CANCELED, no purchases). Nothing here can make a purchase; only test code in this package can put
 * products, purchases or a flow answer into the package fields below.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class BillingClient {
    static final List<SkuDetails> products = new ArrayList<>();
    static final List<Purchase> owned = new ArrayList<>();
    static List<Purchase> flowResult;

    private final PurchasesUpdatedListener listener;
    private final Handler main = new Handler(Looper.getMainLooper());
    private boolean ready;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        main.post(() -> {
            ready = true;
            stateListener.onBillingSetupFinished(0);
        });
    }

    public void endConnection() {
        ready = false;
    }

    public boolean isReady() {
        return ready;
    }

    public int isFeatureSupported(String feature) {
        return 0;
    }

    public Purchase.PurchasesResult queryPurchases(String skuType) {
        List<Purchase> list = new ArrayList<>();
        synchronized (owned) {
            for (Purchase p : owned) {
                if (skuType.equals(p.type)) {
                    list.add(p);
                }
            }
        }
        return new Purchase.PurchasesResult(0, list);
    }

    public int launchBillingFlow(Activity activity, BillingFlowParams params) {
        final List<Purchase> bought = flowResult;
        flowResult = null;
        main.post(() -> listener.onPurchasesUpdated(bought == null ? 1 : 0, bought));
        return 0;
    }

    public void consumeAsync(final String purchaseToken, final ConsumeResponseListener consumeListener) {
        synchronized (owned) {
            owned.removeIf(p -> purchaseToken.equals(p.getPurchaseToken()));
        }
        main.post(() -> consumeListener.onConsumeResponse(0, purchaseToken));
    }

    public void querySkuDetailsAsync(SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        final List<SkuDetails> list = new ArrayList<>();
        synchronized (products) {
            for (SkuDetails d : products) {
                if (params.skus.contains(d.getSku())) {
                    list.add(d);
                }
            }
        }
        main.post(() -> detailsListener.onSkuDetailsResponse(0, list));
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
