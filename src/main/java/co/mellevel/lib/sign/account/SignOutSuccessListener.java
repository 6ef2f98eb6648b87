/*
 * Holds the arguments of a Google sign-out so that, once the sign-out task succeeds, the same
 * manager reopens the sign-in dialog on the same activity with the same platform type and
 * callback.
 */
package co.mellevel.lib.sign.account;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.tasks.OnSuccessListener;

import co.mellevel.lib.sign.callback.SignCallback;

class SignOutSuccessListener implements OnSuccessListener<Void> {
    final SignManager manager;
    final FragmentActivity activity;
    final int signType;
    final SignCallback callback;

    SignOutSuccessListener(SignManager manager, FragmentActivity activity, int type, SignCallback callback) {
        this.manager = manager;
        this.activity = activity;
        this.signType = type;
        this.callback = callback;
    }

    @Override
    public void onSuccess(Void aVoid) {
        manager.showSignInDialog(activity, signType, callback);
    }
}
