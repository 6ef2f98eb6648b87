package co.mellevel.lib.sign.ui;

import android.os.Handler;
import android.os.Message;

import co.mellevel.lib.sign.account.SignAccountManager;
import co.mellevel.lib.sign.account.SignInfo;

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
            if (Profile.getCurrentProfile() == null) {
                // Profile not loaded yet, check again shortly.
                fragment.handler.sendEmptyMessageDelayed(1, 160L);
            } else {
                final AccessToken accessToken = AccessToken.getCurrentAccessToken();
                Profile p = Profile.getCurrentProfile();
                SignInfo signInfo = new SignInfo();
                signInfo.setUserId(accessToken.getUserId());
                signInfo.setToken(accessToken.getToken());
                signInfo.setName(p.getName());
                signInfo.setAvatarUrl(String.valueOf(p.getProfilePictureUri(240, 240)));
                signInfo.setPlatformType(1);

                SignAccountManager.getInstance(fragment.context).saveSignInInfo(signInfo);

                fragment.startRestore();
                SignAccountManager.log("Signed with Facebook: " + signInfo.toString());
                if (fragment.listener != null) {
                    fragment.listener.onSignInInfo(signInfo);
                }
            }
        }
        return false;
    }
}
