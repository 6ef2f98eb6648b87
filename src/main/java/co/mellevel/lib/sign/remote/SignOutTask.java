package co.mellevel.lib.sign.remote;

import android.content.Context;

import co.mellevel.lib.sign.account.SignAccountManager;
import co.mellevel.lib.sign.listener.SignListener;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.server.ProxyServerPool;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;

import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class SignOutTask extends Thread {

    private SignListener callback;
    private Context context;

    public SignOutTask(Context context, SignListener callback) {
        this.context = context;
        this.callback = callback;
    }

    private static void updateVipInfo(Context context, JSONObject object) {
        if (object == null) {
            return;
        }

        JSONObject rootObject = object.optJSONObject("vip");
        if (rootObject == null) {
            return;
        }

        RemainInfo remainInfo = ServerCache.userInfo.getRemainInfo();
        remainInfo.setProductId(rootObject.optString("product_id"));
        remainInfo.setExpireAtMs(rootObject.optLong("expire_at_ms"));
        remainInfo.setAutoRenew(rootObject.optInt("auto_renew_status") > 0);
        ServerCache.userInfo.setRemainInfo(remainInfo);
        ServerCache.saveUserInfo(context, ServerCache.userInfo, true);
    }

    @Override
    public void run() {
        super.run();
        int platformType = SignAccountManager.getInstance(context).getPlatformType();
        if (platformType == 0) {
            return;
        }

        String endpoint = ProxyServerPool.pickServer() + "mms/account/v1/oauth/logout";
        JSONObject object = new JSONObject();
        try {
            object.put("user_id", ServerCache.userInfo.userId);
            object.put("token", ServerCache.userInfo.token);

            int requestId = new Random().nextInt(10000000);
            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, String.valueOf(requestId));
            String response = SignApiDelegate.getSignedRequest(headers, object.toString());
            JSONObject result = new JSONObject(response);
            SignAccountManager.log("response: " + result);
            updateVipInfo(context, result);
            if (platformType == 1) {
                LoginManager.getInstance().logOut();
            } else if (platformType == 2) {
                GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                        .build();
                GoogleSignIn.getClient(context, gso).signOut();
            }
            SignAccountManager.getInstance(context).clearSignInfo();

            if (callback != null) {
                callback.onSignOutSuccess();
            }
        } catch (Exception e) {
            SignAccountManager.log("Sign out failed: " + e.getMessage());
            if (callback != null) {
                callback.onSignOutFailure(e.getMessage());
            }
        }
    }
}
