package free.vpn.unblock.proxy.vpn.master.pro.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import free.vpn.unblock.proxy.vpn.master.pro.activity.MainActivity;

@RunWith(RobolectricTestRunner.class)
public class ProFCMServiceTest {

    private static Intent message(String forceNotify) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE")
                .putExtra("from", "1234")
                .putExtra("google.priority", "high")
                .putExtra("gcm.notification.title", "New servers")
                .putExtra("gcm.notification.body", "Tap to see them")
                .putExtra("deep_link", "vpnmaster://servers/list?action=refresh")
                .putExtra("force_notify", forceNotify);
    }

    @Test
    public void forcedDataMessagePostsNotificationOpeningMainWithDeepLink() {
        Context app = RuntimeEnvironment.getApplication();
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

        Robolectric.buildService(ProFCMService.class, message("false")).create().startCommand(0, 1);
        assertEquals(0, shadowOf(manager).getAllNotifications().size());

        Robolectric.buildService(ProFCMService.class, message("true")).create().startCommand(0, 2);
        Notification notification = shadowOf(manager).getNotification(0);
        assertNotNull(notification);
        assertEquals("New servers", shadowOf(notification).getContentTitle());
        assertEquals("Tap to see them", shadowOf(notification).getContentText());
        Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("vpnmaster://servers/list?action=refresh", opened.getStringExtra("deep_link"));
    }
}
