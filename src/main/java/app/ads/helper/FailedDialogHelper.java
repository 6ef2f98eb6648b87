/*
 * Builds the alert shown after failed VPN connection attempts, choosing the message and buttons
 * from the failure count and adding an optional promoted-app button from PromotionPicker. Each
 * button's listener passes the choice (retry, change, feedback or promotion) to the caller's
 * FailedDialogCallback and logs it under stat_3_2_0_vpn_timeout. showBlockDialog is a separate
 * non-cancelable notice with a single OK button.
 */
package app.ads.helper;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import androidx.appcompat.app.AlertDialog;

import app.vpn.util.AppUtils;

import co.mellevel.lib.ad.helper.AdUtils;
import co.mellevel.lib.ad.helper.PromotionPicker;
import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

import org.json.JSONObject;

public class FailedDialogHelper {

    public static void showFailedDialog(Context context, int failedTimes, FailedDialogCallback callback) {
        JSONObject promotion = PromotionPicker.pickPromotion(context);

        // promotionText stays empty when no promotion is picked or the promotion is empty, and the
        // promotion button is added only when btn_action is non-empty.
        String promotionText = "";
        if (promotion != null && promotion.length() > 0) {
            promotionText = promotion.optString("btn_action");
        }

        AlertDialog dialog = new AlertDialog.Builder(context).create();
        dialog.setTitle(R.string.failed_dialog_title);
        // Count 1 offers only retry. Count 2 keeps retry and adds the promotion as the negative
        // button. Count 3 puts change on the negative button and the promotion on the positive
        // one. Any other count, including 0 or negative, offers change, feedback and the promotion
        // on the negative button.
        if (failedTimes == 1) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message0));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_retry), retryListener(context, callback, failedTimes));
        } else if (failedTimes == 2) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message0));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_retry), retryListener(context, callback, failedTimes));

            if (promotion != null && !TextUtils.isEmpty(promotionText)) {
                String promotionUrl = promotion.optString("app_url");
                String pkgName = promotion.optString("app_pkg_name");
                boolean useUrl = promotion.optBoolean("use_track_url");

                //set negative button
                promotionText = promotionText + " (AD)";
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, promotionText, promotionListener(context, callback, useUrl, promotionUrl, pkgName));
            }
        } else if (failedTimes == 3) {
            dialog.setMessage(context.getString(R.string.failed_dialog_message1));
            dialog.setButton(AlertDialog.BUTTON_NEGATIVE, context.getString(R.string.failed_dialog_change), changeListener(context, callback));

            if (promotion != null && !TextUtils.isEmpty(promotionText)) {
                String promotionUrl = promotion.optString("app_url");
                String pkgName = promotion.optString("app_pkg_name");
                boolean useUrl = promotion.optBoolean("use_track_url");

                //set positive button with ad
                promotionText = promotionText + " (AD)";
                dialog.setButton(AlertDialog.BUTTON_POSITIVE, promotionText, promotionListener(context, callback, useUrl, promotionUrl, pkgName));
            }
        } else {
            dialog.setMessage(context.getString(R.string.failed_dialog_message2));
            dialog.setButton(AlertDialog.BUTTON_POSITIVE, context.getString(R.string.failed_dialog_change), changeListener(context, callback));
            dialog.setButton(AlertDialog.BUTTON_NEUTRAL, context.getString(R.string.failed_dialog_feedback), feedbackListener(context, callback));

            if (promotion != null && !TextUtils.isEmpty(promotionText)) {
                String promotionUrl = promotion.optString("app_url");
                String pkgName = promotion.optString("app_pkg_name");
                boolean useUrl = promotion.optBoolean("use_track_url");

                //set negative button
                promotionText = promotionText + " (AD)";
                dialog.setButton(AlertDialog.BUTTON_NEGATIVE, promotionText, promotionListener(context, callback, useUrl, promotionUrl, pkgName));
            }
        }
        // The dialog is built in every case but shown only when the context is a MainActivity that
        // is not destroyed; any other context gets no dialog.
        if (context instanceof MainActivity && !((MainActivity) context).isDestroyed) {
            dialog.show();
        }
    }

    /**
     * With a null callback these listeners neither notify nor log.
     */
    private static DialogInterface.OnClickListener feedbackListener(Context context, FailedDialogCallback callback) {
        return (dialog, which) -> {
            if (callback != null) {
                callback.onFeedback();
                StatAgent.logEvent(context, "stat_3_2_0_vpn_timeout", "feedback");
            }
        };
    }

    /**
     * failedTimes is captured when the dialog is built, so onRetry receives the count the dialog
     * was shown for.
     */
    private static DialogInterface.OnClickListener retryListener(Context context, FailedDialogCallback callback, int failedTimes) {
        return (dialog, which) -> {
            if (callback != null) {
                callback.onRetry(failedTimes);
                StatAgent.logEvent(context, "stat_3_2_0_vpn_timeout", "retry", String.valueOf(failedTimes));
            }
        };
    }

    /**
     * The promoted app opens even without a callback: use_track_url opens app_url, otherwise the
     * package's store listing; onPromotion always receives the package name.
     */
    private static DialogInterface.OnClickListener promotionListener(Context context, FailedDialogCallback callback, boolean useUrl, String promotionUrl, String pkgName) {
        return (dialog, which) -> {
            if (useUrl) {
                AdUtils.openUrl(context, promotionUrl);
            } else {
                AppUtils.openStoreListing(context, pkgName);
            }

            if (callback != null) {
                callback.onPromotion(pkgName);
                StatAgent.logEvent(context, "stat_3_2_0_vpn_timeout", "promotion");
            }
        };
    }

    private static DialogInterface.OnClickListener changeListener(Context context, FailedDialogCallback callback) {
        return (dialog, which) -> {
            if (callback != null) {
                callback.onChange();
                StatAgent.logEvent(context, "stat_3_2_0_vpn_timeout", "change");
            }
        };
    }

    public static void showBlockDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle(R.string.block_dialog_title);
        builder.setMessage(R.string.block_dialog_msg);
        builder.setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.dismiss());

        Dialog dialog = builder.create();
        // With cancel and outside-touch closing turned off, the OK button, whose listener
        // dismisses, is the only way out; unlike showFailedDialog, no activity-state check guards
        // show.
        dialog.setCancelable(false);
        dialog.setCanceledOnTouchOutside(false);

        dialog.show();
    }

    /**
     * Implemented by the caller; onPromotion's parameter receives the promoted package name.
     */
    public interface FailedDialogCallback {

        void onRetry(int failedTimes);

        void onFeedback();

        void onPromotion(String packageName);

        void onChange();

    }
}
