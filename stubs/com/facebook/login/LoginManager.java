/*
 * Stand-in for the Facebook SDK's login (not served here). No Facebook server: a login signs in the first Facebook
 * account the device holds (AccountManager type "com.facebook.auth.login"), setting the current AccessToken (an
 * opaque token that no server of ours accepts) and Profile together, then calls onSuccess on the main thread; with
 * no such account it calls onCancel.
 */
package com.facebook.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Handler;
import android.os.Looper;

import androidx.fragment.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.Profile;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class LoginManager {
    private static final LoginManager instance = new LoginManager();
    private final Map<CallbackManager, FacebookCallback<LoginResult>> callbacks = new HashMap<>();

    public static LoginManager getInstance() {
        return instance;
    }

    public void registerCallback(CallbackManager manager, FacebookCallback<LoginResult> callback) {
        callbacks.put(manager, callback);
    }

    public void unregisterCallback(CallbackManager manager) {
        callbacks.remove(manager);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
        Profile.setCurrentProfile(null);
    }

    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        Account[] accounts = AccountManager.get(fragment.requireContext()).getAccountsByType("com.facebook.auth.login");
        new Handler(Looper.getMainLooper()).post(() -> {
            for (FacebookCallback<LoginResult> callback : callbacks.values().toArray(new FacebookCallback[0])) {
                if (accounts.length == 0) {
                    callback.onCancel();
                } else {
                    String id = String.valueOf(Math.abs((long) accounts[0].name.hashCode()));
                    AccessToken token = new AccessToken(UUID.randomUUID().toString(), id);
                    AccessToken.setCurrentAccessToken(token);
                    Profile.setCurrentProfile(new Profile(id, accounts[0].name));
                    callback.onSuccess(new LoginResult(token));
                }
            }
        });
    }
}
