package co.mellevel.lib.vip.billing;

import android.content.Context;
import android.content.SharedPreferences;

// What is known of each purchase token, in "billing.prefs": the token's own key holds when it was last
// submitted for verification; flags hold the verification answer and the consume state.
class PurchaseTokenStore {
    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE);
    }

    private static boolean flag(Context context, String token, String name) {
        return prefs(context).getBoolean(token + "_" + name, false);
    }

    private static void setFlag(Context context, String token, String name, boolean value) {
        prefs(context).edit().putBoolean(token + "_" + name, value).apply();
    }

    static void markSubmitted(Context context, String token) {
        prefs(context).edit().putLong(token, System.currentTimeMillis()).apply();
    }

    static boolean isTokenVerified(Context context, String token) {
        return flag(context, token, "verified");
    }

    static void markVerified(Context context, String token) {
        setFlag(context, token, "verified", true);
    }

    static boolean isTokenActivated(Context context, String token) {
        return flag(context, token, "activated");
    }

    static void markActivated(Context context, String token) {
        setFlag(context, token, "activated", true);
    }

    // set when the verification server could not be reached
    static boolean hasPendingFlag(Context context, String token) {
        return flag(context, token, "pending");
    }

    static void markPending(Context context, String token) {
        setFlag(context, token, "pending", true);
    }

    static void clearPendingFlag(Context context, String token) {
        setFlag(context, token, "pending", false);
    }

    static void markConsuming(Context context, String token) {
        setFlag(context, token, "consuming", true);
    }

    static void clearConsuming(Context context, String token) {
        setFlag(context, token, "consuming", false);
    }

    static void markConsumed(Context context, String token) {
        setFlag(context, token, "consumed", true);
    }
}
