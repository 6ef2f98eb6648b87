/* Stand-in for the Crashlytics SDK (not served here): a reported exception goes to the log. */
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.e("Crashlytics", "logException", throwable);
    }
}
