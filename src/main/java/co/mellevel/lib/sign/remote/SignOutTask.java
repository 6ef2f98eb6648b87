/*
 * Worker thread that posts the cached user id and token to the logout endpoint and stores the VIP
 * state from the reply. It then signs out of the SDK matching the saved platform type and clears
 * the saved account. Any failure before clearAccount leaves the local account in place and reports
 * onSignOutFailed with the exception message. Success reports onSignOutSuccess. Both callbacks run
 * on this thread. Platform type 0 returns with no request and no callback.
 */
package co.mellevel.lib.sign.remote;

import android.content.Context;

import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.io.IOException;
import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class SignOutTask extends Thread {

    private SignCallback callback;
    private Context context;

    public SignOutTask(Context context, SignCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    /**
     * Parses the reply the same way as SignInTask.updateVipInfo: missing keys become "", 0 and
     * false, and a reply without "vip" leaves the cache unchanged.
     */
    private static void updateVipInfo(Context context, JSONObject object) {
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
        remainInfo.setAutoRenewing(rootObject.optInt("auto_renew_status") > 0);
        ServerCache.userInfo.setVipInfo(remainInfo);
        ServerCache.saveUser(context, ServerCache.userInfo, true);
    }

    @Override
    public void run() {
        super.run();
        int platformType = SignManager.getInstance(context).getPlatformType();
        if (platformType == 0) {
            return;
        }

        String endpoint = ProxyServerPool.pickServer() + "mms/account/v1/oauth/logout";
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", ServerCache.userInfo.userId);
            object.put("token", ServerCache.userInfo.userToken);

            int requestId = new Random().nextInt(10000000);
            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, String.valueOf(requestId));
            String response = SignApiDelegate.logout(headers, object.toString());
            // A null reply from the delegate becomes an exception, so it is reported through
            // onSignOutFailed.
            if (response == null) {
                throw new IOException("no answer from the account server");
            }
            JSONObject result = new JSONObject(response);
            SignManager.logDebug("response: " + result);
            updateVipInfo(context, result);
            // Type 1 matches the Facebook account saved by FacebookProfileHandler, and type 2 the
            // Google account saved in SignInFragment. Other types skip the SDK step but still
            // clear the account.
            if (platformType == 1) {
                LoginManager.getInstance().logOut();
            } else if (platformType == 2) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .build();
                // signOut() returns a Task that is not waited on, so the account is cleared and
                // success is reported while the Google sign-out may still be running.
                GoogleSignIn.getClient(context, gso).signOut();
            }
            // Runs only after the server reply was parsed and the SDK sign-out was started.
            SignManager.getInstance(context).clearAccount();

            if (callback != null) {
                callback.onSignOutSuccess();
            }
        } catch (Exception e) {
            SignManager.logDebug("Sign out failed: " + e.getMessage());
            if (callback != null) {
                callback.onSignOutFailed(e.getMessage());
            }
        }
    }
}
