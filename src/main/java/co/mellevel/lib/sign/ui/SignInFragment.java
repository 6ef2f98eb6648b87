/*
 * DialogFragment that performs one sign action chosen by its factory method: sign out (12),
 * restore (11), or sign in (10) with Facebook (1) or Google (2). onCreate starts the action.
 * Server tasks run on TaskExecutor, and SignCallbackAdapter relays their results back through the
 * handler. Facebook login goes through FacebookLoginCallback and FacebookProfileHandler, and
 * Google login through onActivityResult with request code 1001. Each successful sign-in saves the
 * account and then starts a restore. Each outcome that reaches the adapter or a sign-in error ends
 * in dismissSignDialog.
 */
package co.mellevel.lib.sign.ui;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;

import androidx.fragment.app.DialogFragment;

import co.mellevel.lib.sign.R;
import co.mellevel.lib.sign.account.SignManager;
import co.mellevel.lib.sign.account.ThirdPartyAccount;
import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.sign.remote.SignInTask;
import co.mellevel.lib.sign.remote.SignOutTask;
import co.mellevel.lib.stat.b.TaskExecutor;

import com.facebook.CallbackManager;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.CommonStatusCodes;
import com.google.android.gms.tasks.Task;

import java.util.Collections;

public class SignInFragment extends DialogFragment {

    /**
     * Set in onAttach; stays null until the fragment is attached, which startRestore checks for.
     */
    Context context;
    CallbackManager callbackManager;
    SignCallback listener;
    private ProgressDialog progressDialog;
    private SignCallback callback = new SignCallbackAdapter(this);
    /**
     * Built during construction with no Looper argument, so it is bound to the Looper of the
     * thread that creates the fragment.
     */
    Handler handler = new Handler(new FacebookProfileHandler(this));

    public static SignInFragment newSignOutInstance() {
        return newInstance(12, 0);
    }

    public static SignInFragment newSignInInstance(int signPlatform) {
        return newInstance(10, signPlatform);
    }

    public static SignInFragment newRestoreInstance() {
        return newInstance(11, 0);
    }

    /**
     * The two keys written here are read back in onCreate.
     */
    private static SignInFragment newInstance(int signAction, int platformType) {
        Bundle args = new Bundle();
        args.putInt("sign_action_type", signAction);
        args.putInt("platform_type", platformType);
        SignInFragment fragment = new SignInFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * No-op when the fragment has no context.
     */
    void startRestore() {
        if (context != null) {
            showProgress(getString(R.string.libSign_restoring));
            TaskExecutor.getInstance().execute(new SignInTask(context, callback));
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The Facebook CallbackManager exists only after loginWithFacebook, and it sees every
        // result first.
        if (callbackManager != null) {
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
        // Matches the request code used in loginWithGoogle; other codes go to the superclass.
        if (requestCode == 1001) {
            Task<GoogleSignInAccount> task = GoogleSignIn.getSignedInAccountFromIntent(data);
            try {
                // Throws ApiException when Google sign-in fails or is cancelled. A null account
                // returns without calling the listener or dismissing.
                GoogleSignInAccount account = task.getResult(ApiException.class);
                if (account == null) {
                    return;
                }
                ThirdPartyAccount signInfo = new ThirdPartyAccount();
                signInfo.setName(account.getDisplayName());
                Uri uri = account.getPhotoUrl();
                if (uri != null) {
                    // Ask for a 240px avatar instead of the default 96px one.
                    signInfo.setAvatarUrl(uri.toString().replace("s96", "s" + 240));
                }
                signInfo.setId(account.getId());
                signInfo.setToken(account.getIdToken());
                // Type 2 is the value SignOutTask checks to sign out of the Google client.
                signInfo.setType(2);

                SignManager.getInstance(context).saveAccount(signInfo);
                if (listener != null) {
                    listener.onSignInSuccess(signInfo);
                }
                SignManager.logDebug("Signed with Google: " + signInfo.toString());
                startRestore();
            } catch (ApiException e) {
                SignManager.logDebug("Sign Google failed: " + e.getStatusCode() + " / " + e.getMessage());
                if (listener != null) {
                    // Passes the status constant's name, not the exception message, to the
                    // listener.
                    listener.onSignInFailed(CommonStatusCodes.getStatusCodeString(e.getStatusCode()));
                }
                dismissSignDialog();
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.context = context;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Relies on the arguments set by newInstance.
        int signAction = getArguments().getInt("sign_action_type");
        if (signAction == 12) {
            showProgress(getString(R.string.libSign_sign_out));
            TaskExecutor.getInstance().execute(new SignOutTask(context, callback));
        } else if (signAction == 11) {
            showProgress(getString(R.string.libSign_restoring));
            TaskExecutor.getInstance().execute(new SignInTask(context, callback));
        } else {
            int signPlatform = getArguments().getInt("platform_type");
            // Example: newSignInInstance(0) creates the fragment but throws here once it is
            // created.
            if (signPlatform == 0) {
                throw new IllegalArgumentException("Please check your platform type: 0");
            }
            // The Facebook path gets no progress dialog at this point. Any other platform, even
            // one with no matching login branch, shows the sign-in message.
            if (signPlatform != 1) {
                showProgress(getString(R.string.libSign_sign_in));
            }
            if (signPlatform == 1) {
                loginWithFacebook();
            } else if (signPlatform == 2) {
                loginWithGoogle();
            }
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // DialogFragment calls this after onCreate, so a progress dialog created there becomes the
        // fragment's dialog. The Facebook path has none and gets the default Dialog.
        if (progressDialog != null) {
            return progressDialog;
        }
        return super.onCreateDialog(savedInstanceState);
    }


    private void hideProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
    }

    /**
     * Every terminal outcome calls this, so the progress dialog and the fragment close together.
     */
    void dismissSignDialog() {
        hideProgress();
        dismiss();
    }

    private void loginWithFacebook() {
        // The manager is shared with onActivityResult and with the unregister calls in
        // FacebookLoginCallback.
        callbackManager = CallbackManager.Factory.create();

        LoginManager.getInstance().registerCallback(callbackManager, new FacebookLoginCallback(this));
        LoginManager.getInstance().logInWithReadPermissions(this, Collections.singletonList(""));

    }

    private void loginWithGoogle() {
        // Requesting an ID token is what gives the result the token later saved on the Google
        // account.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(getString(R.string.google_sign_client_id))
                .build();
        GoogleSignInClient client = GoogleSignIn.getClient(context, gso);

        Intent signInIntent = client.getSignInIntent();
        startActivityForResult(signInIntent, 1001);
    }

    /**
     * May stay null; every call site checks it first.
     */
    public void setSignListener(SignCallback listener) {
        this.listener = listener;
    }

    private void showProgress(String message) {
        if (!isAdded()) {
            return;
        }
        // The dialog is created once and reused, so a later call, for example restoring after
        // sign-in, only changes its message.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(context);
        }
        progressDialog.setMessage(message);
        progressDialog.setCanceledOnTouchOutside(false);
    }

}
