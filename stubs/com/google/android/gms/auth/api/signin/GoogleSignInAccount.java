/* Stand-in for Google Sign-In (Play services, not served here): a device account signed in, with an opaque token. */
package com.google.android.gms.auth.api.signin;

import android.net.Uri;

import java.util.UUID;

public class GoogleSignInAccount {
    private final String email;
    private final String idToken = UUID.randomUUID().toString();

    GoogleSignInAccount(String email) {
        this.email = email;
    }

    public boolean isExpired() {
        return false;
    }

    public String getDisplayName() {
        return email;
    }

    public Uri getPhotoUrl() {
        return null;
    }

    public String getId() {
        return String.valueOf(Math.abs((long) email.hashCode()));
    }

    public String getIdToken() {
        return idToken;
    }
}
