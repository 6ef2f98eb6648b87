/*
 * Routes the buttons of a failed-connection dialog to actions on the screen that holds the given
 * VpnStatusView, using that view's context each time. Retry casts the context to MainActivity and
 * change casts it to Activity, so the view must live in such a screen.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.app.Activity;
import android.content.Intent;

import app.ads.helper.FailedDialogHelper.FailedDialogCallback;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.stat.StatAgent;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import free.vpn.unblock.proxy.vpn.master.pro.activity.ServerListActivity;

import java.util.HashMap;
import java.util.Map;

class FailedDialogActions implements FailedDialogCallback {
    private final VpnStatusView statusView;

    FailedDialogActions(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onRetry(int failedTimes) {
        ((MainActivity) statusView.context).startVpnConnection();
    }

    @Override
    public void onChange() {
        Intent intent = new Intent(statusView.context, ServerListActivity.class);
        intent.putExtra("timeout", true);
        ((Activity) statusView.context).startActivityForResult(intent, 101);
    }

    @Override
    public void onPromotion(String packageName) {
        Map<String, String> params = new HashMap<>();
        params.put("packageName", packageName);
        StatAgent.logEvent(statusView.context, "promotion", params);
    }

    @Override
    public void onFeedback() {
        statusView.context.startActivity(new Intent(statusView.context, ACFeedbackActivity.class));
    }
}
