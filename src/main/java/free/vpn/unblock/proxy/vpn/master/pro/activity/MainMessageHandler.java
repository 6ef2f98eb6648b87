/*
 * Dispatches the messages MainActivity posts to its handler, keyed by msg.what. They cover
 * progress dialog text, refreshing and preloading ads, menu actions such as subscription, store
 * listing, feedback and settings, connection retries and failure dialogs, and deep links from the
 * launching intent. Each case works through MainActivity's fields and methods, and unknown codes
 * do nothing.
 */
package free.vpn.unblock.proxy.vpn.master.pro.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;

import app.ads.helper.ConnectStateManager;
import app.ads.helper.FailedDialogHelper;

import app.ads.helper.AdPreloader;
import app.vpn.util.AppUtils;
import app.vpn.util.ToastHelper;

import co.mellevel.lib.fb.activity.ACFeedbackActivity;
import co.mellevel.lib.core.net2.DeviceInfo;
import co.mellevel.lib.rate.RateManager;
import co.mellevel.lib.server.ServerCache;
import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;

class MainMessageHandler implements Handler.Callback {
    final MainActivity activity;

    MainMessageHandler(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean handleMessage(Message msg) {
        switch (msg.what) {
            case 101:
                // The dialog is only updated while it is showing and the message carries text,
                // which is cast to String.
                if (activity.progressDialog != null && activity.progressDialog.isShowing() && msg.obj != null) {
                    activity.progressDialog.setMessage((String) msg.obj);
                }
                break;
            case 104:
                activity.vpnStatusView.refreshNativeAd();
                break;
            case 201:
                SubscriptionActivity.start(activity.context, "menu");
                // The stat event name is a formatted string resource filled with the placement
                // "menu".
                AppUtils.logEvent(activity.context, AppUtils.getFormattedString(activity.context, R.string.stat_vip_click, "menu"));
                break;
            case 202:
                AppUtils.openStoreListing(activity.context, activity.getPackageName());
                break;
            case 203:
                // Feedback prefers an email app; the address comes from the app's metadata unless
                // the user is VIP, in which case a VIP address from resources replaces it.
                Intent intent = new Intent(Intent.ACTION_SENDTO);
                String feedbackEmail = DeviceInfo.getMetaData(activity.context, "ac_fb_email");
                if (ServerCache.isVip()) {
                    feedbackEmail = activity.getString(R.string.ac_vip_fb_email);
                }
                intent.setData(Uri.parse("mailto:" + feedbackEmail));
                // When no app can handle the mailto intent, the in-app feedback screen opens
                // instead, given the user id, token and whether email is required (true for VIP)
                // if user info exists.
                if (!DeviceInfo.isIntentResolvable(activity.context, intent)) {
                    Intent feedbackIntent = new Intent(activity.context, ACFeedbackActivity.class);
                    if (ServerCache.userInfo != null) {
                        feedbackIntent.putExtra("user_id", ServerCache.userInfo.userId);
                        feedbackIntent.putExtra("token", ServerCache.userInfo.userToken);
                        feedbackIntent.putExtra("email_required", ServerCache.isVip());
                    }
                    activity.startActivity(feedbackIntent);
                } else {
                    // Otherwise the body carries debug info tagged with the user id, or 0 without
                    // user info, and a chooser lets the user pick the mail app.
                    String userTag = DeviceInfo.buildDebugInfo(activity.context, ServerCache.userInfo != null ? ServerCache.userInfo.userId : 0);
                    String intro = activity.getString(R.string.ac_fb_format_email_content, userTag);
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Android-Feedback");
                    intent.putExtra(Intent.EXTRA_TEXT, intro);
                    intent.setData(Uri.parse("mailto:" + feedbackEmail));
                    intent = Intent.createChooser(intent, "Feedback by");
                    activity.startActivity(intent);
                }

                StatAgent.logEvent(activity.context, "stat_5_1_0_setting", "action", "help");
                break;
            case 204:
                activity.startActivity(new Intent(activity.context, SettingsActivity.class));
                break;
            case 301:
                // Cases 301 and 302 each preload a different full-screen ad, and only when a
                // rating prompt for a successful connection may be shown.
                if (RateManager.canPromptRate(activity.context, "conn_succ")) {
                    AdPreloader.preload(activity.context, "vpn_connected_full");
                }
                break;
            case 302:
                if (RateManager.canPromptRate(activity.context, "conn_succ")) {
                    AdPreloader.preload(activity.context, "vpn_connected_full2");
                }
                break;
            case 303:
                // The failure dialog gets the stored count of failed connection attempts.
                FailedDialogHelper.showFailedDialog(activity.context,
                        ConnectStateManager.getInstance(activity.context).getFailedTimes(), null);
                break;
            case 205:
                // Starts a new connection attempt and records the event.
                activity.startVpnConnection();
                AppUtils.logEvent(activity.context, "sign_fail_connect");
                break;
            case 304:
                AdPreloader.preload(activity.context, "failed_promotion");
                break;
            case 102:
                ToastHelper.getInstance().show(activity.context, R.string.error_tips_server_invalid);
                // Shows the invalid-server toast and closes the scan dialog.
                activity.dismissScanDialog();
                break;
            case 401:
                // Reads the deep_link extra from the launching intent. A link whose path is
                // missing or doesn't start with /main is forwarded as a VIEW intent with all
                // original extras; a /main link is handled here by its action query parameter.
                Bundle bundle = activity.getIntent().getExtras();
                if (bundle != null) {
                    String deepLink = bundle.getString("deep_link");
                    if (!TextUtils.isEmpty(deepLink)) {
                        Uri uri = Uri.parse(deepLink);
                        if (uri.getPath() == null || !uri.getPath().startsWith("/main")) {
                            intent = new Intent(Intent.ACTION_VIEW, uri);
                            intent.putExtras(bundle);
                            activity.startActivity(intent);
                        } else {
                            String action = uri.getQueryParameter("action");
                            // Only "connect" and "upgrade" act; other or missing actions are
                            // ignored.
                            if (action != null) {
                                if (action.equals("connect")) {
                                    activity.startVpnConnection();
                                } else if (action.equals("upgrade")) {
                                    activity.showUpdateDialog(AppUtils.getUpdateMessage(activity.context));
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Returning false lets the Handler's own handleMessage receive the message as well.
        return false;
    }
}
