/*
 * Keeps one process-wide manager that stores a single signed-in account in a private
 * SharedPreferences file and opens SignInFragment dialogs for sign-in, sign-out and restore.
 * getInstance must run before any other method, because it is the only place the static prefs
 * field is assigned. saveAccount writes the account and loadAccount reads it back, tagged with
 * platform type 1 or 2. checkAccountValid uses that type to ask the matching Facebook or Google
 * SDK whether the token is still live before restoreSession opens a dialog. Results reach the
 * caller only through the SignCallback given to each dialog or to SignOutSuccessListener.
 */
package co.mellevel.lib.sign.account;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import co.mellevel.lib.sign.callback.SignCallback;
import co.mellevel.lib.sign.ui.SignInFragment;

import com.facebook.AccessToken;
import com.facebook.login.LoginManager;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;

public class SignManager {
    private static volatile SignManager instance;
    private static SharedPreferences prefs;
    private static boolean debugEnabled;

    private SignManager() {
    }

    /**
     * Only the first call's context is used: it creates the instance and opens the prefs file from
     * the application context, and the contexts of later callers are ignored.
     */
    public static SignManager getInstance(Context context) {
        if (instance == null) {
            synchronized (SignManager.class) {
                if (instance == null) {
                    prefs = context.getApplicationContext()
                            .getSharedPreferences("co.mellevel.sign", Context.MODE_PRIVATE);
                    instance = new SignManager();
                }
            }
        }
        return instance;
    }

    public void showSignOutDialog(FragmentActivity activity, SignCallback callback) {
        SignInFragment dialog = SignInFragment.newSignOutInstance();
        dialog.setSignListener(callback);
        dialog.show(activity.getSupportFragmentManager(), "sign_out");
    }

    /**
     * Returns null when no uid is stored, whether it was never saved or has been cleared.
     * Otherwise missing strings default to empty and the type to 0, so a partially written record
     * still yields an account.
     */
    public ThirdPartyAccount loadAccount() {
        final String id = prefs.getString("platform_uid", "");
        if (TextUtils.isEmpty(id)) {
            return null;
        }
        final String name = prefs.getString("platform_name", "");
        String avatarUrl = prefs.getString("platform_avatar_url", "");
        ThirdPartyAccount account = new ThirdPartyAccount();
        account.setName(name);
        account.setAvatarUrl(avatarUrl);
        account.setId(id);

        String token = prefs.getString("platform_token", "");
        account.setToken(token);
        account.setType(prefs.getInt("platform_type", 0));
        return account;
    }

    public int getPlatformType() {
        return prefs.getInt("platform_type", 0);
    }

    /**
     * 用 logcat 来调试登录流程
     */
    public SignManager setDebugEnabled(boolean enabled) {
        debugEnabled = enabled;
        return this;
    }

    public void showSignInDialog(FragmentActivity activity, int platformType, SignCallback callback) {
        SignInFragment dialog = SignInFragment.newSignInInstance(platformType);
        dialog.setSignListener(callback);
        dialog.show(activity.getSupportFragmentManager(), "sign_in");
    }

    /**
     * Works like showSignInDialog but uses the fragment's child fragment manager, so the dialog is
     * tied to that fragment rather than to the activity.
     */
    public void showChildSignInDialog(Fragment fragment, int platformType, SignCallback callback) {
        SignInFragment dialog = SignInFragment.newSignInInstance(platformType);
        dialog.setSignListener(callback);
        dialog.show(fragment.getChildFragmentManager(), "sign_in");
    }

    /**
     * The dialog opens only for a live token. With no stored account nothing happens and no
     * callback fires, while an expired account reaches the callback through onAccountExpired.
     */
    public void restoreSession(Fragment fragment, SignCallback callback) {
        if (checkAccountValid(fragment.getContext(), callback)) {
            SignInFragment dialog = SignInFragment.newRestoreInstance();
            dialog.setSignListener(callback);
            dialog.show(fragment.getChildFragmentManager(), "restore");
        }
    }

    // 1 = Facebook, 2 = Google
    public void signInAgain(FragmentActivity activity, SignCallback callback) {
        // Stored account data is left in place; removing it takes a separate clearAccount call.
        // Any type other than 1 or 2, including the default 0, does nothing.
        final int type = getPlatformType();
        if (type == 1) {
            LoginManager.getInstance().logOut();
            showSignInDialog(activity, type, callback);
        } else if (type == 2) {
            GoogleSignInOptions options = new GoogleSignInOptions
                    .Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                    .build();
            GoogleSignInClient client = GoogleSignIn.getClient(activity, options);
            // Google sign-out is asynchronous, so SignOutSuccessListener opens the sign-in dialog
            // only after it succeeds; on failure, neither a dialog nor a callback follows.
            client.signOut()
                    .addOnSuccessListener(new SignOutSuccessListener(this, activity, type, callback));
        }
    }

    public void saveAccount(ThirdPartyAccount account) {
        // apply writes to disk in the background, but a loadAccount right afterwards still sees
        // the new values because SharedPreferences updates its in-memory copy first.
        prefs.edit()
                .putString("platform_uid", account.getId())
                .putString("platform_token", account.getToken())
                .putString("platform_name", account.getName())
                .putString("platform_avatar_url", account.getAvatarUrl())
                .putInt("platform_type", account.getType()).apply();
    }

    public void clearAccount() {
        // Removes every key in this prefs file, so loadAccount returns null afterwards.
        prefs.edit().clear().apply();
    }

    private boolean checkAccountValid(Context context, SignCallback listener) {
        ThirdPartyAccount account = loadAccount();
        if (account == null) {
            return false;
        }

        // Starts as expired, so any type other than 1 or 2 counts as invalid. Example: a stored
        // type 2 for which getLastSignedInAccount returns null stays expired, fires
        // onAccountExpired and returns false.
        boolean accessTokenExpired = true;
        final int type = account.getType();
        if (type == 1) {
            AccessToken accessToken = AccessToken.getCurrentAccessToken();
            if (accessToken != null && !accessToken.isExpired()) {
                accessTokenExpired = false;
            }
        } else if (type == 2) {
            GoogleSignInAccount gsAccount = GoogleSignIn.getLastSignedInAccount(context);
            if (gsAccount != null && !gsAccount.isExpired()) {
                accessTokenExpired = false;
            }
        }

        if (accessTokenExpired && listener != null) {
            listener.onAccountExpired();
        }

        return !accessTokenExpired;
    }

    public static void logDebug(String text) {
        if (debugEnabled) {
            Log.d("libSign", text);
        }
    }
}
