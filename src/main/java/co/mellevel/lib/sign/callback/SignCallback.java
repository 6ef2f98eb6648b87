/*
 * Receives every outcome of sign-in, sign-out, restore and account checks. SignManager hands it to
 * each dialog it opens and calls onAccountExpired itself.
 */
package co.mellevel.lib.sign.callback;

import co.mellevel.lib.sign.account.ThirdPartyAccount;

public interface SignCallback {

    void onSignInCanceled();

    void onSignInSuccess(ThirdPartyAccount account);

    void onSignInFailed(String error);

    void onAccountExpired();

    void onAccountError(String error);

    void onSignOutSuccess();

    void onSignOutFailed(String error);

    void onRestoreFinished();
}
