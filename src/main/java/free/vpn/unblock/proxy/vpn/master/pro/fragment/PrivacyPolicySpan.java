/*
 * Clickable text span that, when tapped, opens PrivacyPolicyActivity from the owning fragment.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import free.vpn.unblock.proxy.vpn.master.pro.activity.PrivacyPolicyActivity;

class PrivacyPolicySpan extends ClickableSpan {

    final PrivacyPolicyFragment fragment;

    PrivacyPolicySpan(PrivacyPolicyFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View widget) {
        // Uses fragment.startActivity and the fragment's context, so the fragment must still be
        // attached.
        fragment.startActivity(new Intent(fragment.context, PrivacyPolicyActivity.class));
    }
}
