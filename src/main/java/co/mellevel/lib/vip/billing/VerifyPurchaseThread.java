package co.mellevel.lib.vip.billing;

import android.app.Activity;

import co.mellevel.lib.e.net.RequestHelper;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.sign.remote.SignInTask;
import co.mellevel.lib.vip.receiver.VipOrderVerifiedReceiver;

import com.android.billingclient.api.Purchase;

import org.json.JSONObject;

// Sends a Play purchase to the server for verification; the answer's "vip" becomes the user's VIP state (the
// account server's answer shape, read by SignInTask).
// Verified as VIP: dialogs closed, screens told, purchases queried again (day passes get consumed); else the
// charge-failed dialog offers a retry.
class VerifyPurchaseThread extends Thread {
    private final Activity activity;
    private final BillingAgent agent;
    private final Purchase purchase;

    VerifyPurchaseThread(Activity activity, BillingAgent agent, Purchase purchase) {
        this.activity = activity;
        this.agent = agent;
        this.purchase = purchase;
    }

    @Override
    public void run() {
        String token = purchase.getPurchaseToken();
        try {
            JSONObject body = new JSONObject();
            body.put("user_id", ServerCache.userInfo.userId);
            body.put("token", ServerCache.userInfo.userToken);
            body.put("package_name", activity.getPackageName());
            body.put("product_id", purchase.getSku());
            body.put("order_id", purchase.getOrderId());
            body.put("purchase_token", token);
            String response = RequestHelper.queryPurchase(body.toString());
            if (response == null) {
                PurchaseTokenStore.markPending(activity, token);
                agent.onPurchaseFailed(purchase);
                return;
            }
            PurchaseTokenStore.markVerified(activity, token);
            SignInTask.updateVipInfo(activity, new JSONObject(response));
            if (ServerCache.isVip()) {
                PurchaseTokenStore.markActivated(activity, token);
                agent.dismissDialogs();
                VipOrderVerifiedReceiver.send(activity);
                activity.runOnUiThread(new ReconnectTask(agent.billingClient));
            } else {
                agent.onPurchaseFailed(purchase);
            }
        } catch (Exception e) {
            agent.onPurchaseFailed(purchase);
        }
    }
}
