/* Stand-in for Play services (not served here): names of the status codes the sign-in stand-in gives. */
package com.google.android.gms.common.api;

public class CommonStatusCodes {
    public static String getStatusCodeString(int statusCode) {
        switch (statusCode) {
            case 12501:
                return "SIGN_IN_CANCELLED";
            case 12500:
                return "SIGN_IN_FAILED";
            default:
                return "unknown status code: " + statusCode;
        }
    }
}
