/*
 * Processes message 1 on the fragment's handler. It re-posts itself every 160 ms until the
 * Facebook profile is available, then saves a type-1 ThirdPartyAccount built from the current
 * access token and profile and starts the restore. Returning false lets the Handler's own
 * handleMessage also run, as the Handler.Callback contract specifies.
 */
package co.mellevel.lib.sign.ui;

import android.os.Handler;
import android.os.Message;

import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.sign.account.ThirdPartyAccount;

import com.facebook.AccessToken;
import com.facebook.Profile;

class FacebookProfileHandler implements Handler.Callback {

    final SignInFragment fragment;

    FacebookProfileHandler(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
            // Polling has no limit; it continues for as long as the profile stays null.
            if (Profile.getCurrentProfile() == null) {
                // Profile not loaded yet, check again shortly.
                fragment.handler.sendEmptyMessageDelayed(1, 160L);
            } else {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                Profile profile = Profile.getCurrentProfile();
                ThirdPartyAccount signInfo = new ThirdPartyAccount();
                signInfo.setId(accessToken.getUserId());
                signInfo.setToken(accessToken.getToken());
                signInfo.setName(profile.getName());
                // Requests a 240x240 picture URI. String.valueOf stores the text "null" if the SDK
                // returns no URI.
                signInfo.setAvatarUrl(String.valueOf(profile.getProfilePictureUri(240, 240)));
                // Type 1 is the value SignOutTask checks to log out of the Facebook SDK.
                signInfo.setType(1);

                SignManager.getInstance(fragment.context).saveAccount(signInfo);

                // The restore is queued on the executor before the listener hears onSignInSuccess,
                // so both can be in progress at once.
                fragment.startRestore();
                SignManager.logDebug("Signed with Facebook: " + signInfo.toString());
                if (fragment.listener != null) {
                    fragment.listener.onSignInSuccess(signInfo);
                }
            }
        }
        return false;
    }
}
