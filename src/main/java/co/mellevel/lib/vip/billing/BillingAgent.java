/*
 * Runs in-app purchases through one shared agent that wraps BillingClientWrapper for a stack of
 * FragmentActivity screens. Each activity passed to getInstance is appended to a list and
 * observed. The last activity in the list hosts the toasts, dialogs and UI-thread tasks, and each
 * ON_DESTROY pops from the end. A purchase asked for before the client is ready is stored and
 * replayed from onSetupFinished once setup returns 0. Updated purchases go to observers first.
 * Then each one is either consumed and cleared, when its token is already verified, or sent to
 * VerifyPurchaseThread while the transform dialog shows; each dialog's show path dismisses the
 * others first.
 */
package co.mellevel.lib.vip.billing;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;

import co.mellevel.lib.core.R;
import co.mellevel.lib.core.net2.DeviceInfo;
import co.mellevel.lib.e.config.VipPreferences;
import co.mellevel.lib.e.util.VipUtils;
import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class BillingAgent implements LifecycleObserver {
    /**
     * Single shared agent; created by the first getInstance call and set back to null in onDestroy
     * once no activity remains.
     */
    private static BillingAgent instance;

    /**
     * Passed to VipUtils.sendVipStat for each purchase sent for verification; this file only reads
     * it.
     */
    public static String lastSource = "";
    /**
     * SKU of the latest launchPurchaseFlow call, set before any check, so onPurchaseError can
     * report it even when no flow started.
     */
    public static String currentSku;

    BillingClientWrapper billingClient;
    /**
     * Activities in registration order; only the last one is used as UI host, and onDestroy
     * removes from the end.
     */
    private LinkedList<FragmentActivity> activities;
    private List<Purchase> purchases;

    /**
     * Request saved while the client was not ready; onSetupFinished replays it on result 0 when
     * both sku and payload are non-empty.
     */
    private String pendingSku;
    private String pendingPayload;
    private String pendingOldSku;
    /**
     * Set by launchPurchaseFlow and cleared by any onDestroy; showing the transform, retry and
     * charge-failed dialogs and the group dismissal all require it.
     */
    private boolean active = false;

    private AlertDialog retryDialog;

    /**
     * Package-visible so DismissTransformDialogTask and ChargeFailedTask can dismiss or replace
     * them directly.
     */
    Dialog transformDialog;
    Dialog chargeFailedDialog;

    private List<PurchaseObserver> purchaseObservers = new ArrayList<>();

    /**
     * Registers the first activity and builds the wrapper with the inner listener, so billing
     * callbacks land in BillingEventListener.
     */
    private BillingAgent(FragmentActivity activity) {
        activities = new LinkedList<>();
        BillingEventListener billingEventListener = new BillingEventListener();

        if (!this.activities.contains(activity)) {
            activities.addLast(activity);
            activity.getLifecycle().addObserver(this);
        }

        billingClient = new BillingClientWrapper(activity, billingEventListener);
    }

    /**
     * Lazily creates the shared agent; a new activity is appended and observed, while one already
     * in the list is skipped, so no activity is observed twice.
     */
    public static BillingAgent getInstance(FragmentActivity activity) {
        if (instance == null) {
            instance = new BillingAgent(activity);
        }

        if (!instance.activities.contains(activity)) {
            instance.activities.addLast(activity);
            activity.getLifecycle().addObserver(instance);
        }

        return instance;
    }

    /**
     * Connects only when the wrapper exists and is not ready, passing no callback to run after
     * setup.
     */
    public void connectBillingClient() {
        if (billingClient != null && !billingClient.isReady()) {
            billingClient.startConnection(null);
        }
    }

    public void disconnect() {
        if (null != billingClient) {
            billingClient.refresh();
        }
    }

    public void purchase(String sku, String payload) {
        launchPurchaseFlow(sku, null, payload);
    }

    /**
     * With a ready client, an empty oldSku starts a plain flow and any other value starts an
     * upgrade from that single SKU. Otherwise the request is stored and a not-ready toast shown.
     * Example: purchase("a", "p") before setup stores a and p; setup returns 0 and onSetupFinished
     * launches the flow with them.
     */
    public void launchPurchaseFlow(String sku, String oldSku, String payload) {
        currentSku = sku;
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        // Set before the ready check because showRetryDialog needs it, so a setup result of -1
        // after a not-ready request can still show the retry prompt.
        active = true;
        if (billingClient != null && billingClient.isReady()) {
            if (TextUtils.isEmpty(oldSku)) {
                billingClient.launchBillingFlow(activity, sku, payload);
            } else {
                ArrayList<String> oldSkuList = new ArrayList<>();
                oldSkuList.add(oldSku);
                billingClient.launchUpgradeFlow(activity, sku, oldSkuList, payload);
            }
            // Drops any older stored request so a later setup result does not launch it a second
            // time.
            pendingSku = null;
            pendingPayload = null;
        } else {
            pendingSku = sku;
            pendingPayload = payload;
            pendingOldSku = oldSku;
            Toast.makeText(activity, R.string.tips_service_not_ready, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Posts the group dismissal to the last activity's UI thread, only while a flow is active and
     * that activity is not finishing.
     */
    @SuppressLint("InflateParams")
    protected void dismissDialogs() {
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (active && !activity.isFinishing()) {
            activity.runOnUiThread(
                    new DismissDialogsTask(this)
            );
        }
    }

    /**
     * Unlike dismissDialogs, this checks neither active nor the finishing state; the dismissal
     * itself runs later on the UI thread.
     */
    protected void dismissTransformDialog() {
        if (activities.isEmpty()) {
            return;
        }
        activities.getLast().runOnUiThread(new DismissTransformDialogTask(this));
    }

    /**
     * Exceptions from dismiss are ignored; the reference is dropped only when the dialog was
     * showing, so a hidden retry dialog stays cached.
     */
    final void dismissRetryDialog() {
        if (retryDialog != null && retryDialog.isShowing()) {
            try {
                retryDialog.dismiss();
            } catch (Exception e) {
            }
            retryDialog = null;
        }
    }

    /**
     * Here the reference is dropped in every case, so the next ChargeFailedTask always builds a
     * new dialog.
     */
    final void dismissChargeFailedDialog() {
        if (chargeFailedDialog != null && chargeFailedDialog.isShowing()) {
            try {
                chargeFailedDialog.dismiss();
            } catch (Exception e) {
            }
        }
        chargeFailedDialog = null;
    }

    final void showTransformDialog() {
        // Same as transformDialog != null && transformDialog.isShowing(): a dialog already on
        // screen is left alone.
        if (!(transformDialog == null || !transformDialog.isShowing())) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }

        // Built once on the current last activity and cached, so later calls reuse the same dialog
        // until DismissTransformDialogTask drops it.
        if (transformDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setCancelable(true);
            LayoutInflater inflater = LayoutInflater.from(activity);
            View container = inflater.inflate(R.layout.layout_dlg_transform, null);

            TextView message = container.findViewById(R.id.vip_transform_message);
            TextView title = container.findViewById(R.id.vip_transform_title);

            message.setText(activity.getString(R.string.transform_vip_msg));
            title.setText(activity.getString(R.string.transform_vip_title));

            builder.setView(container);
            transformDialog = builder.create();
            // Back can still cancel it, but a touch outside cannot.
            transformDialog.setCanceledOnTouchOutside(false);
        }

        try {
            dismissRetryDialog();
            dismissChargeFailedDialog();

            transformDialog.show();
        } catch (Exception e) {
        }
    }

    /**
     * Offers to reconnect billing: Retry goes to RetryClickListener, which shows the transform
     * dialog and reconnects, and Cancel does nothing.
     */
    private void showRetryDialog() {
        if (retryDialog != null && retryDialog.isShowing()) {
            return;
        }
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (!active || activity.isFinishing()) {
            return;
        }

        if (retryDialog == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(activity);
            builder.setMessage(R.string.vip_google_play_service_unavailable);
            builder.setPositiveButton(R.string.retry, new RetryClickListener(this));
            builder.setNegativeButton(R.string.dialog_cancel, new NoOpClickListener(this));
            retryDialog = builder.create();
            retryDialog.setCanceledOnTouchOutside(false);
        }
        try {
            dismissChargeFailedDialog();
            // dismissTransformDialog only posts its work, so the transform dialog closes after
            // this method returns, while the charge-failed dialog closes at once.
            dismissTransformDialog();
            retryDialog.show();
        } catch (Exception e) {
        }
    }

    public void querySkuDetails(String type, List<String> skuList, SkuDetailsResponseListener listener) {
        if (billingClient != null) {
            billingClient.querySkuDetails(type, skuList, listener);
        }
    }

    /**
     * Posts consumption to the UI thread; ConsumePurchaseTask skips it if the client is not ready
     * by then.
     */
    protected void consumePurchase(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }
        activities.getLast().runOnUiThread(new ConsumePurchaseTask(this, purchase));
    }

    /**
     * Acts only while a flow is active and the last activity is alive; ChargeFailedTask then
     * replaces every dialog with the charge-failed prompt.
     */
    protected void onPurchaseFailed(final Purchase purchase) {
        if (activities.isEmpty()) {
            return;
        }
        final Activity activity = activities.getLast();
        if (activity.isFinishing() || !active) {
            return;
        }

        activity.runOnUiThread(
                new ChargeFailedTask(this, activity, purchase)
        );
    }

    /**
     * True for every SKU other than the two listed names, including null, since
     * TextUtils.equals(null, x) is false for non-null x.
     */
    private static boolean isConsumableSku(String sku) {
        return !(TextUtils.equals(sku, "vpn_day_30") || TextUtils.equals(sku, "vpn_day_180"));
    }

    static void startFeedback(BillingAgent agent, Context context) {
        agent.sendFeedbackEmail(context);
    }

    /**
     * VIP users get the address from a string resource instead of the manifest meta-data. If an
     * app can handle the mailto intent, a chooser opens with debug info for the user id (0 without
     * user info); otherwise ACFeedbackActivity opens with the id and token.
     */
    private void sendFeedbackEmail(Context context) {
        Intent intent = new Intent(Intent.ACTION_SENDTO);

        String email = DeviceInfo.getMetaData(context, "ac_fb_email");
        if (ServerCache.isVip()) {
            email = context.getString(R.string.ac_vip_fb_email);
        }

        intent.setData(Uri.parse("mailto:" + email));
        // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        if (DeviceInfo.isIntentResolvable(context, intent)) {
            int userId = 0;
            if (ServerCache.userInfo != null) {
                userId = ServerCache.userInfo.userId;
            }
            String content = "Can't become VIP after payment.\n" +
                    context.getString(R.string.ac_fb_format_email_content, DeviceInfo.buildDebugInfo(context, userId));
            intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
            intent.putExtra(Intent.EXTRA_TEXT, content);
            context.startActivity(Intent.createChooser(intent, "Feedback by"));
        } else {
            Intent feedbackIntent = new Intent(context, ACFeedbackActivity.class);
            if (ServerCache.userInfo != null) {
                feedbackIntent.putExtra("user_id", ServerCache.userInfo.userId);
                feedbackIntent.putExtra("token", ServerCache.userInfo.userToken);
                feedbackIntent.putExtra("email_required", ServerCache.isVip());
            }
            context.startActivity(feedbackIntent);
        }
    }

    /**
     * Removes the most recently added activity, whichever one sent the event, and clears active
     * for the remaining screens too. When the list empties, the client is released and the next
     * getInstance builds a new agent.
     */
    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    public void onDestroy() {
        active = false;
        FragmentActivity activity = activities.pollLast();
        if (activity != null) {
            activity.getLifecycle().removeObserver(this);
        }

        if (activities.isEmpty()) {
            if (billingClient != null) {
                billingClient.release();
            }
            BillingAgent.instance = null;
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    public void onResume() {
        // Refreshes only after a setup that returned 0, then lets BillingResumeHelper act on the
        // current last activity.
        if (billingClient != null && billingClient.getSetupResult() == 0) {
            billingClient.refresh();
        }
        if (!activities.isEmpty()) {
            BillingResumeHelper.onResume(activities.getLast());
        }
    }

    /**
     * Receives the wrapper's callbacks; each one looks up the last activity at call time, not at
     * registration.
     */
    private class BillingEventListener implements BillingClientWrapper.BillingListener {
        @Override
        public void onSetupFinished(final int responseCode) {
            // Closes a transform dialog left open by RetryClickListener's reconnect, whatever the
            // result.
            dismissTransformDialog();
            if (activities.isEmpty()) {
                return;
            }
            final Activity activity = activities.getLast();

            // Result 3 stores billing as unavailable in billing.prefs and logs the country; every
            // other result, including -1, stores it as available.
            if (responseCode == 3) {
                Map<String, String> args = new HashMap<>();
                args.put("country", VipUtils.getCountryCode(activity));
                StatAgent.logEvent(activity, "vip_billing_service_unavailable", args);

                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("is_billing_available", false)
                        .apply();
            } else {
                activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .edit()
                        .putBoolean("is_billing_available", true)
                        .apply();
            }

            // Shows the retry prompt, which only appears while active is true.
            if (responseCode == -1) {
                showRetryDialog();
            }

            // Replays the stored request only on 0; pendingPayload must also be non-empty, so a
            // request stored with an empty payload is not replayed.
            if (0 == responseCode
                    && !activity.isFinishing() && !TextUtils.isEmpty(pendingSku)
                    && !TextUtils.isEmpty(pendingPayload)) {
                // launchPurchaseFlow clears sku and payload itself when the client is ready;
                // clearing here also resets pendingOldSku.
                launchPurchaseFlow(pendingSku, pendingOldSku, pendingPayload);
                pendingSku = null;
                pendingPayload = null;
                pendingOldSku = null;
            }
        }

        @Override
        public void onConsumed(final String token, final int responseCode) {
            if (activities.isEmpty()) {
                return;
            }
            Activity activity = activities.getLast();
            if (responseCode == 0) {
                PurchaseTokenStore.markConsumed(activity, token);
                PurchaseTokenStore.clearConsuming(activity, token);
            }
        }

        @Override
        public void onBillingUnavailable() {
            showRetryDialog();
        }

        @Override
        public void onPurchasesUpdated(List<Purchase> purchases) {
            // A null or empty update is ignored, so the stored list keeps its last non-empty
            // value.
            if (purchases == null || purchases.isEmpty()) {
                return;
            }

            BillingAgent.this.purchases = purchases;

            // Observers hear of purchases before the activity check, so they are notified even
            // with no screen registered.
            for (PurchaseObserver observer : purchaseObservers) {
                observer.onPurchasesUpdated(BillingAgent.this.purchases);
            }

            if (activities.isEmpty()) {
                return;
            }

            final Activity activity = activities.getLast();

            VipPreferences userPrefs = VipPreferences.getInstance(activity);
            for (Purchase purchase : purchases) {
                // Buying the trial SKU records the trial as used, once.
                if ("vpn_sub_1month_trial".equals(purchase.getSku()) && !userPrefs.isVipTryed()) {
                    userPrefs.setVipTryed(true);
                }

                // A verified token counts as done when it is activated or the server already
                // reports VIP. Only the two SKUs that isConsumableSku rejects are marked consuming
                // and consumed here. Any pending flag is cleared and verification is skipped.
                if (PurchaseTokenStore.isTokenVerified(activity, purchase.getPurchaseToken())
                        && (PurchaseTokenStore.isTokenActivated(activity, purchase.getPurchaseToken())
                        || ServerCache.isVip())) {
                    if (!isConsumableSku(purchase.getSku())) {
                        PurchaseTokenStore.markConsuming(activity, purchase.getPurchaseToken());
                        billingClient.consume(purchase.getPurchaseToken());
                    }
                    if (PurchaseTokenStore.hasPendingFlag(activity, purchase.getPurchaseToken())) {
                        PurchaseTokenStore.clearPendingFlag(activity, purchase.getPurchaseToken());
                    }
                    continue;
                }

                // An unfinished purchase waits until user info with a positive id is present.
                if (ServerCache.userInfo == null || ServerCache.userInfo.userId <= 0) {
                    continue;
                }

                // A missing key reads as 0, so a token with no stored time passes both thresholds
                // at once. Example: stored 90 s ago without the pending flag, 90 > 60, so it is
                // verified; with the flag, 90 < 120, so it waits for a later update.
                long pendingTime = activity.getSharedPreferences("billing.prefs", Context.MODE_PRIVATE)
                        .getLong(purchase.getPurchaseToken(), 0);

                // a token that still carries its pending flag waits longer before it is verified again
                if ((!PurchaseTokenStore.hasPendingFlag(activity, purchase.getPurchaseToken()) &&
                        System.currentTimeMillis() - pendingTime > 60 * 1000)
                        || System.currentTimeMillis() - pendingTime > 120 * 1000) {

                    // Stats and the submitted mark are written and the transform dialog shown
                    // before verification starts on its own thread.
                    VipUtils.sendVipStat(activity, lastSource, purchase.getSku());
                    VipUtils.sendBuyResult(activity, purchase.getSku(), true);
                    PurchaseTokenStore.markSubmitted(activity, purchase.getPurchaseToken());
                    showTransformDialog();

                    new VerifyPurchaseThread(activity, BillingAgent.this, purchase).start();

                    // Only a purchase newer than the stored time replaces the latest product time
                    // and SKU.
                    if (purchase.getPurchaseTime() > userPrefs.getLatestProductTime()) {
                        userPrefs.setLatestProductTime(purchase.getPurchaseTime());
                        userPrefs.setLatestProductSku(purchase.getSku());
                    }

                }

            }
        }

        @Override
        public void onPurchaseError(int errorCode) {
            if (activities.isEmpty()) {
                return;
            }
            final Activity activity = activities.getLast();
            if (transformDialog != null && transformDialog.isShowing()) {
                dismissTransformDialog();
                Toast.makeText(activity, R.string.google_play_console_error, Toast.LENGTH_SHORT).show();
            }

            // send stat
            Map<String, String> args = new HashMap<>();
            args.put("error_code", String.valueOf(errorCode));
            args.put("country", VipUtils.getCountryCode(activity));
            StatAgent.logEvent(activity, "play_billing_console_error", args);
            VipUtils.sendBuyResult(activity, currentSku, false, errorCode);
        }
    }

}
