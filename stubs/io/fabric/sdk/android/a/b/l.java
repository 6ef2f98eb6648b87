/*
 * Stand-in for a Crashlytics/Fabric internal helper (the SDK is not served here). The app's callers use
 * m(Context) as "is this a Google Play distribution": true when the package was installed by the Play Store,
 * which makes the server-cache encryption mandatory.
 */
package io.fabric.sdk.android.a.b;

import android.content.Context;

public class l {
    public static boolean m(Context context) {
        try {
            return "com.android.vending".equals(context.getPackageManager().getInstallerPackageName(context.getPackageName()));
        } catch (Exception e) {
            return false;
        }
    }
}
