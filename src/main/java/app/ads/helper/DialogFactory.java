/*
 * Decides whether the payment-failed dialog may appear, from payment_failed_config.json, a
 * per-device show counter and the country, and builds the fragment from that config when it may.
 * The counter grows only when a caller calls incrementShowTimes, so showing the fragment and
 * counting it are separate steps.
 */
package app.ads.helper;

import android.content.Context;

import app.vpn.util.AppUtils;
import app.vpn.util.DebugLog;
import app.vpn.util.PrefsHelper;

import co.mellevel.lib.stat.a.FirebaseConfigManager;

import free.vpn.unblock.proxy.vpn.master.pro.fragment.PaymentFailedDialogFragment;

import org.json.JSONArray;
import org.json.JSONObject;

public class DialogFactory {

    private static JSONObject paymentFailedConfig;

    private static void loadConfig() {
        if (paymentFailedConfig == null) {
            paymentFailedConfig = FirebaseConfigManager.getJsonObject("payment_failed_config.json", true);
        }
    }

    /**
     * Returns null when the dialog is not allowed, so callers must check before showing it.
     */
    public static PaymentFailedDialogFragment getPaymentFailedFragment(Context context) {
        if (!shouldShowPaymentFailed(context)) {
            return null;
        }
        return PaymentFailedDialogFragment.newInstance(paymentFailedConfig);
    }

    private static boolean shouldShowPaymentFailed(Context context) {
        loadConfig();

        if (paymentFailedConfig == null || !paymentFailedConfig.optBoolean("enable")) {
            DebugLog.log("PaymentFailedActionHelper", "Config null or disable or show times limit.");
            return false;
        }

        // A show_times of -1 means no limit; otherwise the dialog stops once the stored count
        // reaches it, so a limit of 2 with 2 recorded shows returns false.
        if (paymentFailedConfig.optInt("show_times") != -1 && paymentFailedConfig.optInt("show_times") <= getShowTimes(context)) {
            DebugLog.log("PaymentFailedActionHelper", "Config null or disable or show times limit.");
            return false;
        }

        JSONArray array = paymentFailedConfig.optJSONArray("disallowed_countries");
        // Country lists are matched by searching the array's JSON text for the country code; the
        // disallowed list is checked first and wins over the allowed list.
        if (array != null && array.length() > 0 && array.toString().contains(AppUtils.getCountryCode(context))) {
            DebugLog.log("PaymentFailedActionHelper", "within disallowed countries");
            return false;
        }

        // An absent or empty allowed list allows every country not excluded above.
        array = paymentFailedConfig.optJSONArray("allowed_countries");
        if (array != null) {
            if (array.length() == 0) {
                return true;
            } else {
                return array.toString().contains(AppUtils.getCountryCode(context));
            }
        } else {
            return true;
        }
    }

    private static int getShowTimes(Context context) {
        return PrefsHelper.getInt(context, "payment_failed_dialog_show_times");
    }

    public static void incrementShowTimes(Context context) {
        PrefsHelper.putInt(context, "payment_failed_dialog_show_times", getShowTimes(context) + 1);
    }
}
