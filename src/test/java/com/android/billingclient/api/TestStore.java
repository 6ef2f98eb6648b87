package com.android.billingclient.api;

// Test-only: lets a test put products and a bought purchase into the billing stand-in.
public final class TestStore {
    public static void addProduct(String json) throws Exception {
        BillingClient.products.add(new SkuDetails(json));
    }

    public static void nextFlowBuys(Purchase purchase) {
        BillingClient.flowResult = java.util.Collections.singletonList(purchase);
    }

    public static void reset() {
        BillingClient.products.clear();
        BillingClient.owned.clear();
        BillingClient.flowResult = null;
    }
}
