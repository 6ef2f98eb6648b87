/*
 * Receives the sign-in, sign-out, restore and expiry results for NavigationFragment. Each result
 * that changes the UI is sent as a code through the fragment's handler, which leaves the view work
 * to NavigationMessageHandler. Most results also log an analytics event whose name depends on
 * fragment.signInType: 1 and 2 pick different names, and any other value logs nothing. Event
 * parameters carry the VIP type from getVipType and, for failures, the reason text.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.os.Message;

import app.vpn.util.AppUtils;
import app.vpn.util.PrefsHelper;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.sign.account.ThirdPartyAccount;
import co.mellevel.lib.server.ServerCache;

import java.util.HashMap;
import java.util.Map;

class NavigationSignInCallback implements SignCallback {
    final NavigationFragment fragment;

    NavigationSignInCallback(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSignInSuccess(ThirdPartyAccount account) {
        // Sending only queues code 100; the tracking below carries on within this call.
        fragment.handler.sendEmptyMessage(100);

        // A capacity of 2 with load factor 1 holds the two entries without resizing.
        Map<String, String> params = new HashMap<>(2, 1);
        params.put("vip_type", fragment.getVipType());
        // first is true only when the stored first_signed_ms reads 0. Since every success writes
        // it below, the first sign-in logs "true" and later ones log "false".
        params.put("first", String.valueOf(PrefsHelper.getLong(fragment.context, "first_signed_ms") == 0));
        if (fragment.signInType == 1) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_fb_succ", params);
        } else if (fragment.signInType == 2) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_g_succ", params);
        }

        // Rewritten on every success, so it ends up holding the latest success time. Only whether
        // it is nonzero matters to the first parameter.
        PrefsHelper.putLong(fragment.context, "first_signed_ms", System.currentTimeMillis());
    }

    @Override
    public void onSignInFailed(String message) {
        fragment.handler.sendEmptyMessage(101);

        Map<String, String> params = new HashMap<>(2, 1);
        params.put("vip_type", fragment.getVipType());
        params.put("reason", message);
        if (fragment.signInType == 1) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_fb_fail", params);
        } else if (fragment.signInType == 2) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_g_fail", params);
        }
    }

    @Override
    public void onSignOutSuccess() {
        fragment.handler.sendEmptyMessage(104);
    }

    @Override
    public void onSignInCanceled() {
        // Cancelling only toasts and logs; no code is sent, so the header stays as it is. The
        // event name is the same whatever signInType is.
        ToastHelper.getInstance().show(fragment.context, "Cancel");
        AppUtils.logEvent(fragment.context, "sign_in_fb_cancel");
    }

    @Override
    public void onSignOutFailed(String message) {
        // Code 105 carries the failure text in obj. The toast here also shows that text directly.
        Message msg = new Message();
        msg.what = 105;
        msg.obj = message;
        fragment.handler.sendMessage(msg);

        ToastHelper.getInstance().show(fragment.context, "onSignOutFailed: " + message);
    }

    @Override
    public void onAccountExpired() {
        // Without cached user info only a toast is shown; otherwise code 106 opens the
        // sign-in-again dialog.
        if (ServerCache.userInfo == null) {
            ToastHelper.getInstance().show(fragment.context, "Can't sign because you are not activated. >_<");
            return;
        }

        fragment.handler.sendEmptyMessage(106);
    }

    @Override
    public void onRestoreFinished() {
        // A successful restore refreshes the header through code 102, and its event depends on
        // signInType as for sign-in.
        fragment.handler.sendEmptyMessage(102);

        Map<String, String> params = new HashMap<>(2, 1);
        params.put("vip_type", fragment.getVipType());
        if (fragment.signInType == 1) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_fb_restore_succ", params);
        } else if (fragment.signInType == 2) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_g_restore_succ", params);
        }
    }

    @Override
    public void onAccountError(String message) {
        // Account errors are treated as restore failures: they send code 103 and log the
        // restore_fail events.
        fragment.handler.sendEmptyMessage(103);

        Map<String, String> params = new HashMap<>(4, 1);
        params.put("vip_type", fragment.getVipType());
        params.put("reason", message);
        if (fragment.signInType == 1) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_fb_restore_fail", params);
        } else if (fragment.signInType == 2) {
            AppUtils.trackEventWithParams(fragment.context, "sign_in_g_restore_fail", params);
        }
    }

}
