package co.mellevel.lib.sign.remote;

import android.content.Context;

import co.mellevel.lib.sign.account.SignAccountManager;
import co.mellevel.lib.sign.account.SignInfo;
import co.mellevel.lib.sign.listener.SignListener;
import co.mellevel.lib.model.RemainInfo;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.server.VpnUtils;

import java.util.Map;
import java.util.Random;

import org.json.JSONObject;

public class SignInTask extends Thread {

    private Context context;
    private SignListener callback;

    public SignInTask(Context context, SignListener callback) {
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
        SignInfo signInfo = SignAccountManager.getInstance(context).getSignInInfo();
        if (signInfo == null) {
            return;
        }

        JSONObject object = new JSONObject();
        try {
            object.put("user_id", ServerCache.userInfo.userId);
            object.put("token", ServerCache.userInfo.token);
            object.put("platform_uid", signInfo.getUserId());
            object.put("platform_type", signInfo.getPlatformType());
            object.put("platform_token", signInfo.getToken());

            int requestId = new Random().nextInt(10000000);
            Map<String, String> headers = VpnUtils.buildAuthHeaders(context, String.valueOf(requestId));
            String response = SignApiDelegate.postSignedRequest(headers, object.toString());
            JSONObject result = new JSONObject(response);
            SignAccountManager.log("response: " + result);
            updateVipInfo(context, result);
            if (callback != null) {
                callback.onSignInSuccess();
            }
        } catch (Exception e) {
            SignAccountManager.log("sign in failed: " + e.getMessage());
            if (callback != null) {
                callback.onSignInFailure(e.getMessage());
            }
        }
    }

}
