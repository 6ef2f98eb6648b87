/*
 * Stand-in for Google Sign-In (Play services, not served here). No Google server: the sign-in intent carries the
 * first Google account the device holds (AccountManager type "com.google"); reading the result back signs that
 * account in, with an opaque id token that no server of ours accepts. With no account on the device, or no
 * result data, the sign-in ends cancelled (ApiException 12501).
 */
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.tasks.Task;

public final class GoogleSignIn {
    static GoogleSignInAccount lastAccount;

    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(activity, options);
    }

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient(context, options);
    }

    public static GoogleSignInAccount getLastSignedInAccount(Context context) {
        return lastAccount;
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String name = data == null ? null : data.getStringExtra(GoogleSignInClient.EXTRA_ACCOUNT);
        if (name == null) {
            return Task.forError(new ApiException(12501));
        }
        lastAccount = new GoogleSignInAccount(name);
        return Task.forResult(lastAccount);
    }
}
