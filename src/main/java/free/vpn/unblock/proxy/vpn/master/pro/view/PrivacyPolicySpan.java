/*
 * Clickable text span that opens PrivacyPolicyActivity from the status view's context when the
 * span is tapped.
 */
package free.vpn.unblock.proxy.vpn.master.pro.view;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;

class PrivacyPolicySpan extends ClickableSpan {
    private final VpnStatusView statusView;

    PrivacyPolicySpan(VpnStatusView statusView) {
        this.statusView = statusView;
    }

    @Override
    public void onClick(View widget) {
        // No new-task flag is set, so the context must be able to start activities directly, as an
        // Activity can.
        statusView.context.startActivity(new Intent(statusView.context, PrivacyPolicyActivity.class));
    }
}
