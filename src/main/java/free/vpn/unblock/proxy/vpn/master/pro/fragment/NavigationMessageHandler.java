/*
 * Callback behind NavigationFragment.handler. It turns the codes that NavigationSignInCallback
 * sends into toasts, header refreshes, VIP-state updates and a sign-in-again prompt. It runs on
 * the handler's looper thread, so its view work happens there and not on the thread that invoked
 * the sign callbacks. The sign-out and restore cases touch the views only while the fragment's
 * view exists.
 */
package free.vpn.unblock.proxy.vpn.master.pro.fragment;

import android.os.Handler;
import android.os.Message;

import androidx.appcompat.app.AlertDialog;

import app.vpn.util.ToastHelper;

import co.mellevel.lib.VpnManager;
import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.server.ServerCache;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.core.AppFlags;

class NavigationMessageHandler implements Handler.Callback {

    final NavigationFragment fragment;

    NavigationMessageHandler(NavigationFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 100: // signed in
                // Platform types 1 and 2 map to the two names in the toast; any other type shows
                // an empty name.
                int signType = fragment.signManager.getPlatformType();
                String signInTo = signType == 1
                        ? "Facebook"
                        : (signType == 2 ? "Google" : "");
                ToastHelper.getInstance().show(fragment.context, "Signed with " + signInTo);
                fragment.refreshHeader();
                break;

            case 101: // sign in failed
                ToastHelper.getInstance().show(fragment.context, "Sign in failed >_<");

                // While the VPN is running no failure banner is shown; the toast above still
                // appears.
                if (!VpnManager.getInstance(fragment.context).isVpnRunning()) {
                    // Show failure header.
                    fragment.showSignFailureHeader();
                }
                break;

            case 104: // signed out
                // When the view is gone this case does nothing at all, toast included, because
                // refreshHeader needs the inflated views.
                if (fragment.viewCreated) {
                    fragment.refreshHeader();

                    // AppFlags.isVip is refreshed from ServerCache before the listener is told.
                    AppFlags.isVip = ServerCache.isVip();
                    if (fragment.listener != null) {
                        fragment.listener.onVipStateChanged(AppFlags.isVip);
                    }

                    ToastHelper.getInstance().show(fragment.context, "Sign out finish");
                }
                break;

            case 105: // sign out failed
                ToastHelper.getInstance().show(fragment.context, "Sign Out failed >_<");
                break;

            case 106: // sign in expired
                AlertDialog.Builder dlg = new AlertDialog.Builder(fragment.context);
                dlg.setMessage(R.string.msg_expired_to_sign_again);
                // Signing in again reuses the fragment's signCallback, so its result comes back
                // here as another code.
                dlg.setPositiveButton(R.string.sign_in_again, (dialog, which) -> {
                    SignManager signInManager = fragment.signManager;
                    signInManager.signInAgain(fragment.activity, fragment.signCallback);
                });
                dlg.setNegativeButton(android.R.string.cancel, null);
                dlg.show();
                break;

            case 102: // purchase restored
                if (fragment.viewCreated) {
                    // Here the flag is set before refreshHeader, while the sign-out case refreshes
                    // first. refreshHeader reads ServerCache directly, so the order does not
                    // change what it shows.
                    AppFlags.isVip = ServerCache.isVip();
                    fragment.refreshHeader();

                    if (fragment.listener != null) {
                        fragment.listener.onVipStateChanged(AppFlags.isVip);
                    }
                    ToastHelper.getInstance().show(fragment.context, "Restore Premium finish");
                }
                break;

            case 103: // restore failed
                ToastHelper.getInstance().show(fragment.context, "Restore Premium failed >_<");
                break;

            default:
                break;
        }
        // Returning false lets the Handler's own handleMessage run as well, and for a plain
        // Handler that does nothing.
        return false;
    }
}
