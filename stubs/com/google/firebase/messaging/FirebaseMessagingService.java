/*
 * Stand-in for Firebase Messaging's service (the real firebase-messaging needs the real FirebaseApp and Play
 * services Tasks, which our stand-ins of those replace). No push server: the service gets each message as the
 * system hands it over, an intent with action com.google.android.c2dm.intent.RECEIVE (or the manifest's
 * com.google.firebase.MESSAGING_EVENT) whose extras are the message, and passes it to onMessageReceived;
 * message_type "deleted_messages" calls onDeletedMessages; action com.google.firebase.messaging.NEW_TOKEN
 * (extra "token") calls onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent == null ? null : intent.getAction();
        if ("com.google.firebase.messaging.NEW_TOKEN".equals(action)) {
            onNewToken(intent.getStringExtra("token"));
        } else if ("com.google.android.c2dm.intent.RECEIVE".equals(action)
                || "com.google.firebase.MESSAGING_EVENT".equals(action)) {
            if ("deleted_messages".equals(intent.getStringExtra("message_type"))) {
                onDeletedMessages();
            } else if (intent.getExtras() != null) {
                onMessageReceived(new RemoteMessage(intent.getExtras()));
            }
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public void onMessageReceived(RemoteMessage message) {
    }

    public void onDeletedMessages() {
    }

    public void onNewToken(String token) {
    }
}
