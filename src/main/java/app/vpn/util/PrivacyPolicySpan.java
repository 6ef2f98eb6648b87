/*
 * Clickable text span that opens PrivacyPolicyActivity, using the context it was built with rather
 * than the clicked view's.
 */
package app.vpn.util;

import android.content.Context;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;

final class PrivacyPolicySpan extends ClickableSpan {
    final Context context;

    PrivacyPolicySpan(Context context) {
        this.context = context;
    }

    @Override
    public void onClick(View widget) {
        context.startActivity(new Intent(context, PrivacyPolicyActivity.class));
    }
}
