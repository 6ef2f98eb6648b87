/*
 * Gives empty bodies for four callbacks, so a subclass needs to implement only sign-in cancel,
 * sign-in failure and the two sign-out results.
 */
package co.mellevel.lib.sign.callback;

import co.mellevel.lib.sign.account.ThirdPartyAccount;

public abstract class SignCallbackAdapter implements SignCallback {

    @Override
    public void onSignInSuccess(ThirdPartyAccount account) {
    }

    @Override
    public void onAccountExpired() {

    }

    @Override
    public void onAccountError(String error) {
    }

    @Override
    public void onRestoreFinished() {

    }
}
