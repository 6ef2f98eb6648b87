package co.mellevel.lib.stat.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.telephony.TelephonyManager;

import co.mellevel.lib.stat.AppTypeManager;

import java.util.Locale;

/**
 * The app's version, flavour and country, as the requests and reports send them.
 */
public class AppInfoUtils {
    private static PackageInfo packageInfo(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (Exception e) {
            return null;
        }
    }

    public static int getVersionCode(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null ? 0 : info.versionCode;
    }

    public static String getVersionName(Context context) {
        PackageInfo info = packageInfo(context);
        return info == null || info.versionName == null ? "1.0" : info.versionName;
    }

    /** The network's country, upper-cased, or "" when unknown. */
    public static String getCountry(Context context) {
        TelephonyManager manager = context == null ? null : (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String iso = manager == null ? null : manager.getNetworkCountryIso();
        return iso != null ? iso.toUpperCase(Locale.US) : "";
    }

    /** The network's two-letter country, upper-cased, or "??". */
    public static String getCountryCode(Context context) {
        String country = getCountry(context);
        return country.length() == 2 ? country : "??";
    }

    /** The country of the user's locale. */
    public static String getUserCountry(Context context) {
        return Locale.getDefault().getCountry();
    }

    /** The app flavour from the manifest's app_type. */
    public static String getPackageType(Context context) {
        return AppTypeManager.getAppType().name();
    }
}
