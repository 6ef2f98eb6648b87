package co.mellevel.lib.vip.billing;

import com.android.billingclient.api.Purchase;

import java.util.List;

public interface PurchaseObserver {
    void onPurchasesUpdated(List<Purchase> purchases);
}
