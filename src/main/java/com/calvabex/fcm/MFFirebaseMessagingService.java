package com.calvabex.fcm;

import android.util.Log;

import androidx.annotation.NonNull;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.utils.UserPrefs;

/**
 * Receives FCM data messages and token updates (manifest: MESSAGING_EVENT).
 */
public class MFFirebaseMessagingService extends FirebaseMessagingService {

    private static final String TAG = "MFFirebaseMsgService";

    @Override
    public void onMessageReceived(@NonNull RemoteMessage message) {
        Log.d(TAG, "onMessageReceived: " + message.getMessageId());
        // A user who turned push off gets nothing shown.
        if (PushMessageHandler.isPushEnabled())
            PushMessageHandler.sendNotification(getApplicationContext(), message);
    }

    @Override
    public void onNewToken(@NonNull String token) {
        Log.d(TAG, "onNewToken");
        UserPrefs.setPushToken(token);
        // Topic subscriptions belong to the token, so a new token subscribes again.
        if (PushMessageHandler.isPushEnabled())
            FCMTopicManager.initTopics();
    }
}
