/*
 * Routes taps on the navigation menu's views to the NavigationFragment that owns this listener.
 * Sign-out, Google or Facebook sign-in and restore-purchase go through the fragment's signManager,
 * with the fragment's signCallback receiving the outcome. The other menu items are passed to
 * fragment.listener as integer action codes. The listener reads and writes the fragment's
 * package-visible fields directly, so the fragment must fill in context, signManager, signCallback
 * and listener before the first click.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.view.View;

import co.mellevel.lib.server.ServerCache;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;
import co.mellevel.lib.stat.StatAgent;
import app.vpn.util.ToastHelper;

import java.util.HashMap;
import java.util.Map;

class NavigationClickListener implements View.OnClickListener {
    final NavigationFragment fragment;

    NavigationClickListener(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onClick(View view) {
        Map<String, String> parameters;
        switch (view.getId()) {
            // The dialog call casts fragment.context to MainActivity, so this item only works when
            // the fragment's context is that activity; any other context throws
            // ClassCastException.
            case R.id.signOutMenuTv:
                //menu sign out
                fragment.signManager.showSignOutDialog((MainActivity) fragment.context, fragment.signCallback);
                break;

            case R.id.googleSignTv:
                // Sign-in needs activation data in ServerCache.userInfo. When it is null, the user
                // gets a toast and the method returns before signInType changes or any event is
                // logged.
                if (ServerCache.userInfo == null) {
                    ToastHelper.getInstance().show(fragment.context, "Can't sign because you are not activated. >_<");
                    return;
                }
                // signInType is set before the dialog opens, so the shared signCallback path can
                // tell the providers apart: 2 for Google here and 1 for Facebook below, the same
                // value passed to showChildSignInDialog.
                fragment.signInType = 2;
                fragment.signManager.showChildSignInDialog(fragment, 2, fragment.signCallback);
                // Capacity 2 with load factor 1 holds the single vip_type entry without resizing.
                parameters = new HashMap<>(2, 1f);
                parameters.put("vip_type", fragment.getVipType());
                StatAgent.logEvent(fragment.context, "sign_in_g_click", parameters);
                break;

            case R.id.fbSignTv:
                if (ServerCache.userInfo == null) {
                    ToastHelper.getInstance().show(fragment.context, "Can't sign because you are not activated. >_<");
                    return;
                }
                fragment.signInType = 1;
                fragment.signManager.showChildSignInDialog(fragment, 1, fragment.signCallback);
                parameters = new HashMap<>(2, 1f);
                parameters.put("vip_type", fragment.getVipType());
                StatAgent.logEvent(fragment.context, "sign_in_fb_click", parameters);
                break;

            case R.id.vipMenuTv:
                if (fragment.listener != null) {
                    // The VIP item sends 205 instead of 201 while the fragment's failure header is
                    // showing. All menu codes are dropped silently when no listener is attached.
                    if (fragment.failureHeaderShown) {
                        fragment.listener.onMenuAction(205);
                    } else {
                        fragment.listener.onMenuAction(201);
                    }
                }
                break;

            case R.id.rateMenuTv:
                if (fragment.listener != null) {
                    fragment.listener.onMenuAction(202);
                }
                break;

            case R.id.feedbackMenuTv:
                if (fragment.listener != null) {
                    fragment.listener.onMenuAction(203);
                }
                break;

            case R.id.settingMenuTv:
                if (fragment.listener != null) {
                    fragment.listener.onMenuAction(204);
                }
                break;

            case R.id.closeIv:
                if (fragment.listener != null) {
                    fragment.listener.onMenuAction(200);
                }
                break;

            case R.id.restorePurchaseTv:
                // Unlike sign-in, restore does not check ServerCache.userInfo first, and its event
                // carries no parameters.
                fragment.signManager.restoreSession(fragment, fragment.signCallback);
                StatAgent.logEvent(fragment.context, "sign_in_click_restore");
                break;
        }
    }
}
