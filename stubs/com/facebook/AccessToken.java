/* Stand-in for the Facebook SDK (not served here): the signed-in user's token, set by the LoginManager stand-in. */
package com.facebook;

public class AccessToken {
    private static AccessToken current;
    private final String token;
    private final String userId;

    public AccessToken(String token, String userId) {
        this.token = token;
        this.userId = userId;
    }

    public static AccessToken getCurrentAccessToken() {
        return current;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        current = accessToken;
    }

    public boolean isExpired() {
        return false;
    }

    public String getUserId() {
        return userId;
    }

    public String getToken() {
        return token;
    }
}
