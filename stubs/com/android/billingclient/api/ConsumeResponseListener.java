/* Stand-in for Play Billing 1.x (not served here): consume result callback. */
package com.android.billingclient.api;

public interface ConsumeResponseListener {
    void onConsumeResponse(int responseCode, String purchaseToken);
}
