/*
 * Worker thread that posts the saved third-party account, together with the cached user id and
 * token, to the login endpoint and stores the VIP state from the reply. On success it calls
 * onRestoreFinished. Any exception, including a null reply or bad JSON, goes to onAccountError
 * with its message. Both callbacks run on this worker thread. If no account is saved, it returns
 * without a request or a callback.
 */
package co.mellevel.lib.sign.remote;

import android.content.Context;

import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.sign.account.ThirdPartyAccount;
import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class SignInTask extends Thread {

    private Context context;
    private SignCallback callback;

    public SignInTask(Context context, SignCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Missing keys inside "vip" fall back to the org.json defaults: product id "", expiry 0, not
     * auto-renewing. A reply with an empty vip object therefore overwrites the cached values with
     * those defaults before saving the user. A reply without "vip" leaves the cache untouched.
     */
    public static void updateVipInfo(Context context, JSONObject object) {
        if (object == null) {
            return;
        }

        JSONObject rootObject = object.optJSONObject("vip");
        if (rootObject == null) {
            return;
        }

        RemainInfo remainInfo = ServerCache.userInfo.getVipInfo();
        remainInfo.setProductId(rootObject.optString("product_id"));
        remainInfo.setExpireTime(rootObject.optLong("expire_at_ms"));
        // Example: auto_renew_status 1 gives true; 0 or a missing key gives false.
        remainInfo.setAutoRenewing(rootObject.optInt("auto_renew_status") > 0);
        ServerCache.userInfo.setVipInfo(remainInfo);
        ServerCache.saveUser(context, ServerCache.userInfo, true);
    }

    @Override
    public void run() {
        super.run();
        ThirdPartyAccount signInfo = SignManager.getInstance(context).loadAccount();
        // No callback fires on this path, so a caller waiting on one gets nothing.
        if (signInfo == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("user_id", ServerCache.userInfo.userId);
            object.put("token", ServerCache.userInfo.userToken);
            object.put("platform_uid", signInfo.getId());
            object.put("platform_type", signInfo.getType());
            object.put("platform_token", signInfo.getToken());

            // A random id from 0 to 9999999, passed as its decimal text to the auth-header
            // builder.
            int requestId = new Random().nextInt(10000000);
            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, String.valueOf(requestId));
            String response = SignApiDelegate.login(headers, object.toString());
            // Turning a null reply into an exception sends it through the same catch as parse
            // errors, so it is reported through onAccountError.
            if (response == null) {
                throw new IOException("no answer from the account server");
            }
            JSONObject result = new JSONObject(response);
            SignManager.logDebug("response: " + result);
            updateVipInfo(context, result);
            if (callback != null) {
                callback.onRestoreFinished();
            }
        } catch (Exception e) {
            SignManager.logDebug("sign in failed: " + e.getMessage());
            if (callback != null) {
                callback.onAccountError(e.getMessage());
            }
        }
    }

}
