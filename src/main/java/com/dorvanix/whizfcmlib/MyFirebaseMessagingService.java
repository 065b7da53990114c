/*
 * Receives Firebase Cloud Messaging callbacks. A new token subscribes the device to the
 * UPDATE_CONFIG topic and is saved to UserPrefs. A message from that topic only triggers
 * RemoteConfig.init(). Other messages are dropped when push is disabled; otherwise a data payload
 * goes to PushMessageHandler.sendNotification, while a notification payload is only logged.
 */
package com.dorvanix.whizfcmlib;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.RemoteConfig;
import com.calvabex.utils.UserPrefs;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);

        // The subscription is repeated each time the token changes.
        FirebaseMessaging.getInstance().subscribeToTopic("UPDATE_CONFIG");
        Log.d(TAG, "onNewToken()");
        UserPrefs.setPushToken(token);
    }

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "onMessageReceived()");

        String from = remoteMessage.getFrom();
        // Topic messages carry a sender naming the topic, such as /topics/UPDATE_CONFIG. This
        // check comes before the push-enabled test, so config refreshes happen even when the user
        // disabled push.
        if (from != null && from.contains("UPDATE_CONFIG")) {
            RemoteConfig.init();
            return;
        }

        if (!PushMessageHandler.isPushEnabled()) {
            Log.d(TAG, "onMessageReceived() PUSH DISABLED BY USER");
            return;
        }

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "onMessageReceived(DATA): " + remoteMessage.getData());

            try {
                // Failures building or posting the notification are printed and swallowed, so the
                // callback returns normally.
                PushMessageHandler.sendNotification(getApplicationContext(), remoteMessage);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // No notification is built from this payload here.
            Log.d(TAG, "onMessageReceived(NOTIFICATION) " + remoteMessage.getNotification().getBody());
        }
    }
}
