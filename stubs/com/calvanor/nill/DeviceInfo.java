/* Stand-in for the DU SDK's device details (not in the tree): read from the system as request parameters. */
package com.calvanor.nill;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;

import java.util.Locale;

public class DeviceInfo {
    public static String getScreenHeight(Context c) {
        return String.valueOf(c.getResources().getDisplayMetrics().heightPixels);
    }

    public static String getScreenWidth(Context c) {
        return String.valueOf(c.getResources().getDisplayMetrics().widthPixels);
    }

    public static String getDpi(Context c) {
        return String.valueOf(c.getResources().getDisplayMetrics().densityDpi);
    }

    public static String getModel() {
        return Build.MODEL;
    }

    public static String getVendor() {
        return Build.MANUFACTURER;
    }

    public static String getSdkVersion() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    public static String getPackageName(Context c) {
        return c.getPackageName();
    }

    public static int getVersionCode(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            return 0;
        }
    }

    public static String getVersionName(Context c) {
        try {
            return c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionName;
        } catch (Exception e) {
            return "";
        }
    }

    public static String getOperator(Context c) {
        TelephonyManager tm = (TelephonyManager) c.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null ? null : tm.getNetworkOperator();
    }

    public static String getLocale(Context c) {
        return Locale.getDefault().toString();
    }

    public static String getNetworkType(Context c) {
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info == null ? "none" : info.getTypeName();
    }
}
