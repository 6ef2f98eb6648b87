/*
 * Relays results from SignInTask and SignOutTask to the fragment's listener, and each final
 * outcome also closes the sign dialog.
 */
package co.mellevel.lib.sign.ui;

// Hands the server tasks' results (on the executor's thread) to the caller's callback on the main thread.
class SignCallbackAdapter extends co.mellevel.lib.sign.callback.SignCallbackAdapter {

    final SignInFragment fragment;

    SignCallbackAdapter(SignInFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRestoreFinished() {
        // Posted Runnables run directly on the handler's looper and never reach
        // FacebookProfileHandler, which sees only plain messages.
        fragment.handler.post(() -> {
            if (fragment.listener != null) {
                fragment.listener.onRestoreFinished();
            }
            fragment.dismissSignDialog();
        });
    }

    @Override
    public void onSignOutSuccess() {
        fragment.handler.post(() -> {
            if (fragment.listener != null) {
                fragment.listener.onSignOutSuccess();
            }
            fragment.dismissSignDialog();
        });
    }

    @Override
    public void onAccountError(String error) {
        fragment.handler.post(() -> {
            if (fragment.listener != null) {
                fragment.listener.onAccountError(error);
            }
            fragment.dismissSignDialog();
        });
    }

    @Override
    public void onSignOutFailed(String error) {
        fragment.handler.post(() -> {
            if (fragment.listener != null) {
                fragment.listener.onSignOutFailed(error);
            }
            fragment.dismissSignDialog();
        });
    }

    /**
     * Sign-in cancel and failure are reported by the fragment and FacebookLoginCallback directly,
     * so these overrides do nothing.
     */
    @Override
    public void onSignInCanceled() {
    }

    @Override
    public void onSignInFailed(String error) {
    }
}
