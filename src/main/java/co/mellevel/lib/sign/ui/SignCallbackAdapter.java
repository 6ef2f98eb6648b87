package co.mellevel.lib.sign.ui;

import co.mellevel.lib.sign.listener.SignCallback;

class SignCallbackAdapter extends SignCallback {

    final SignInFragment fragment;

    SignCallbackAdapter(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onSignInSuccess() {
        if (fragment.listener != null) {
            fragment.listener.onSignInSuccess();
        }
        fragment.dismissSignDialog();
    }

    @Override
    public void onSignOutSuccess() {
        if (fragment.listener != null) {
            fragment.listener.onSignOutSuccess();
        }
        fragment.dismissSignDialog();
    }

    @Override
    public void onSignInFailure(String error) {
        if (fragment.listener != null) {
            fragment.listener.onSignInFailure(error);
        }
        fragment.dismissSignDialog();
    }

    @Override
    public void onSignOutFailure(String error) {
        if (fragment.listener != null) {
            fragment.listener.onSignOutFailure(error);
        }
        fragment.dismissSignDialog();
    }
}
