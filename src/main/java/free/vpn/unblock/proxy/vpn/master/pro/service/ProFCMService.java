/*
 * Firebase Cloud Messaging receiver that turns selected incoming messages into one system
 * notification that opens MainActivity. onMessageReceived drops every message while the app is
 * background-restricted (API 28+) and logs an event instead. Otherwise it posts only when the data
 * payload's force_notify is "true", and it then carries the payload's deep_link in the launch
 * intent's extras. showNotification creates the channel on API 26+, clears the app's existing
 * notifications and posts with id 0, so this service keeps at most one notification on screen.
 */
package free.vpn.unblock.proxy.vpn.master.pro.service;

import android.app.ActivityManager;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import co.mellevel.lib.stat.StatAgent;

import com.freevpn.vpnprivate.vpnmaster.R;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

import java.util.Map;

public class ProFCMService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        super.onMessageReceived(message);
        Context context = getBaseContext();
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        // isBackgroundRestricted only exists from API 28, so the SDK check must come first in the
        // condition.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && activityManager.isBackgroundRestricted()) {
            StatAgent.logEvent(context, "fcm_restricted");
            return;
        }

        String title = "", text = "";
        RemoteMessage.Notification notification = message.getNotification();
        if (notification != null) {
            // Title and body may be null. A missing title is replaced by the app name in
            // showNotification, and a missing body leaves the text empty.
            title = notification.getTitle();
            text = notification.getBody();
        }

        Map<String, String> data = message.getData();
        String forceMsg = "false";
        Bundle bundle = new Bundle();
        if (data != null) {
            String deepLink = data.get("deep_link");
            // forceMsg becomes null when the key is absent. Boolean.valueOf(null) and
            // "true".equalsIgnoreCase(null) both give false, so no notification is shown. Both
            // checks ignore case, so the deep link is added exactly when a notification will be
            // posted.
            forceMsg = data.get("force_notify");
            if (Boolean.valueOf(forceMsg)) {
                bundle.putString("deep_link", deepLink);
            }
        }

        if ("true".equalsIgnoreCase(forceMsg)) {
            showNotification(title, text, bundle, message.getPriority());
        }
    }

    @Override
    public void onDeletedMessages() {
        super.onDeletedMessages();
    }

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
    }

    private void showNotification(String title, String text, Bundle bundle, int priority) {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtras(bundle);
        // With CLEAR_TOP and SINGLE_TOP, a MainActivity already on top receives the intent through
        // onNewIntent instead of a new instance being stacked.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // FLAG_IMMUTABLE satisfies the explicit-mutability requirement of Android 12+. ONE_SHOT
        // with request code 0 means the intent can be fired once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_IMMUTABLE);

        String contentTitle = TextUtils.isEmpty(title) ? getString(R.string.app_name) : title;
        String channelId = getString(R.string.default_notification_channel_id);
        NotificationCompat.Builder notificationBuilder =
                new NotificationCompat.Builder(this, channelId)
                        .setSmallIcon(R.drawable.ic_notification)
                        .setContentTitle(contentTitle)
                        .setContentText(text)
                        .setAutoCancel(true)
                        .setPriority(priority)
                        .setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel's visible name reuses the id string. Creating a channel that already
            // exists is allowed, so this runs on every notification.
            NotificationChannel channel = new NotificationChannel(channelId,
                    getString(R.string.default_notification_channel_id),
                    NotificationManager.IMPORTANCE_HIGH);
            notificationManager.createNotificationChannel(channel);
        }

        // cancelAll removes every notification this app is showing, not just earlier ones from
        // this service, before the new one is posted under the fixed id 0.
        notificationManager.cancelAll();
        notificationManager.notify(0, notificationBuilder.build());
    }
}
