/*
 * Static helpers that read device, network and package facts from Android system services and the
 * package manager. buildInfoJson gathers country, package name, app version, connection type,
 * operator, device model, OS release and locale into one JSON object. buildDebugInfo turns part of
 * that object, plus the app name and an optional user id, into a text block with one field per
 * line. Several lookups fall back to fixed strings, -1 or null instead of throwing, and the
 * remaining helpers read manifest meta-data, hide the soft keyboard and test whether an intent can
 * be handled.
 */
package co.mellevel.lib.core.net2;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import co.mellevel.lib.R;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceInfo {

    /**
     * Returns -1 when anything throws, including a null meta-data bundle. If the bundle exists but
     * lacks app_type, Bundle.getInt returns 0 instead.
     */
    public static int getAppType(Context context) {
        int result = -1;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA | PackageManager.GET_ACTIVITIES);
            result = ai.metaData.getInt("app_type");
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }

    /**
     * The context and its telephony manager are dereferenced without checks, so both must be
     * non-null. The getCountry null-context guard is therefore never the deciding case when called
     * from here.
     */
    public static JSONObject buildInfoJson(Context context) throws JSONException {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String appVersion = getAppVersion(context);
        String operatorName = manager.getNetworkOperatorName();
        String packageName = context.getPackageName();

        JSONObject json = new JSONObject();
        json.put("country", getCountry(context));
        json.put("app_package_name", packageName);
        json.put("app_version", appVersion);
        json.put("network_type", getNetworkType(context));
        // JSONObject.put with a null value removes the key, so a null operator name is mapped to
        // an empty string to keep the field present.
        json.put("operator_name", operatorName != null ? operatorName : "");
        json.put("dev_model", Build.MANUFACTURER + " " + Build.MODEL);
        json.put("sys_version", "Android " + Build.VERSION.RELEASE);
        json.put("sys_language", Locale.getDefault().toString());
        return json;
    }

    private static String getCountry(Context context) {
        if (context == null) {
            return "";
        }
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String networkCountryIso = manager.getNetworkCountryIso();
        // Upper-casing with Locale.US makes the result independent of the device locale, e.g. "gb"
        // becomes "GB".
        return networkCountryIso != null ? networkCountryIso.toUpperCase(Locale.US) : "";
    }

    /**
     * Any radio type not listed, including NETWORK_TYPE_UNKNOWN, keeps the "Unknown_Mobile_Type"
     * label.
     */
    private static String getNetworkGeneration(Context context) {
        String generation = "Unknown_Mobile_Type";
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        switch (manager.getNetworkType()) {
            case TelephonyManager.NETWORK_TYPE_GPRS:
            case TelephonyManager.NETWORK_TYPE_EDGE:
            case TelephonyManager.NETWORK_TYPE_CDMA:
            case TelephonyManager.NETWORK_TYPE_1xRTT:
            case TelephonyManager.NETWORK_TYPE_IDEN:
                generation = "2G";
                break;
            case TelephonyManager.NETWORK_TYPE_UMTS:
            case TelephonyManager.NETWORK_TYPE_EVDO_0:
            case TelephonyManager.NETWORK_TYPE_EVDO_A:
            case TelephonyManager.NETWORK_TYPE_HSDPA:
            case TelephonyManager.NETWORK_TYPE_HSUPA:
            case TelephonyManager.NETWORK_TYPE_HSPA:
            case TelephonyManager.NETWORK_TYPE_EVDO_B:
            case TelephonyManager.NETWORK_TYPE_EHRPD:
            case TelephonyManager.NETWORK_TYPE_HSPAP:
                generation = "3G";
                break;
            case TelephonyManager.NETWORK_TYPE_LTE:
                generation = "4G";
                break;
        }
        return generation;
    }

    /**
     * Wi-Fi takes precedence when both transports report connected. Mobile is then refined to
     * 2G/3G/4G by getNetworkGeneration, and otherwise "No_Network" is returned. Either NetworkInfo
     * can be null on a device without that transport, hence the null checks.
     */
    @SuppressLint("MissingPermission")
    private static String getNetworkType(Context context) {
        String networkType;
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo wifiInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        NetworkInfo mobileInfo = connManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        if (wifiInfo != null && wifiInfo.isConnected()) {
            networkType = "Wifi";
        } else if (mobileInfo != null && mobileInfo.isConnected()) {
            networkType = getNetworkGeneration(context);
        } else {
            networkType = "No_Network";
        }
        return networkType;
    }

    private static String getAppVersion(Context context) {
        // "1.0" is returned only when the package lookup throws NameNotFoundException. A manifest
        // without a version name can still yield null.
        String versionName = "1.0";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return versionName;
    }

    public static void hideKeyboard(Activity activity) {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Activity.INPUT_METHOD_SERVICE);
        View view = activity.getCurrentFocus();
        // getCurrentFocus is null when no view has focus. A new, unattached View is created so
        // getWindowToken is never called on null.
        if (view == null) {
            view = new View(activity);
        }
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * Returns the value via String.valueOf, so an integer 5 becomes "5". It returns null when the
     * key is absent, the meta-data bundle is missing, or the lookup throws.
     */
    public static String getMetaData(Context context, String key) {
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai.metaData.get(key) != null) {
                return String.valueOf(ai.metaData.get(key));
            }
        } catch (Throwable e) {
            return null;
        }

        return null;
    }

    /**
     * Output starts with a dashed line, has one "name: value" line per field and no newline after
     * sys_language. user_id appears only when non-zero. If buildInfoJson throws, only the dashed
     * line is returned, since it is the first call in the try block.
     */
    public static String buildDebugInfo(Context context, int userId) {
        String content = "--------------------------\n";
        try {
            JSONObject infoJson = buildInfoJson(context);
            content += "app_name: " + context.getString(R.string.app_name) + "\n";
            content += "country: " + infoJson.optString("country") + "\n";
            content += "app_version: " + infoJson.optString("app_version") + "\n";
            if (userId != 0) {
                content += "user_id: " + userId + "\n";
            }
            content += "operator_name: " + infoJson.optString("operator_name") + "\n";
            content += "network_type: " + infoJson.optString("network_type") + "\n";
            content += "sys_version: " + infoJson.optString("sys_version") + "\n";
            content += "dev_model: " + infoJson.optString("dev_model") + "\n";
            content += "sys_language: " + infoJson.optString("sys_language");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return content;
    }

    /**
     * MATCH_DEFAULT_ONLY counts only activities that accept CATEGORY_DEFAULT, i.e. those an
     * implicit startActivity could pick. An empty list gives false.
     */
    public static boolean isIntentResolvable(Context context, Intent intent) {
        PackageManager pm = context.getPackageManager();
        List<ResolveInfo> list = pm.queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY);
        return list.size() > 0;
    }
}
