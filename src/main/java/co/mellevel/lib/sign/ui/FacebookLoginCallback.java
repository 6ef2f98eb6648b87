/*
 * Receives the Facebook login result for SignInFragment. Success does not read the result; it
 * schedules message 1 on the fragment's handler, and FacebookProfileHandler then waits for the
 * profile to load. Cancel and error notify the listener and close the dialog. All three outcomes
 * unregister this callback from LoginManager so a later login does not reuse it.
 */
package co.mellevel.lib.sign.ui;

import co.mellevel.lib.sign.account.SignManager;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    final SignInFragment fragment;

    FacebookLoginCallback(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSuccess(LoginResult loginResult) {
        // The 160 ms delay matches the polling interval in FacebookProfileHandler, which repeats
        // the same message until a profile exists.
        fragment.handler.sendEmptyMessageDelayed(1, 160L);
        LoginManager.getInstance().unregisterCallback(fragment.callbackManager);
    }

    @Override
    public void onCancel() {
        SignManager.logDebug("Sign Facebook Cancel");
        if (fragment.listener != null) {
            fragment.listener.onSignInCanceled();
        }
        LoginManager.getInstance().unregisterCallback(fragment.callbackManager);
        // Hides the progress dialog and dismisses the fragment.
        fragment.dismissSignDialog();
    }

    @Override
    public void onError(FacebookException e) {
        SignManager.logDebug("Sign Facebook failed: " + e.getMessage());
        if (fragment.listener != null) {
            fragment.listener.onSignInFailed(e.getMessage());
        }
        LoginManager.getInstance().unregisterCallback(fragment.callbackManager);
        fragment.dismissSignDialog();
    }
}
