package com.calvabex.fcm;

import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.messaging.FirebaseMessaging;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.UserPrefs;

import java.util.ArrayList;
import java.util.List;

/**
 * Subscribes the app to the push topics the app config names ("push_topics", comma separated).
 */
public class FCMTopicManager {

    private static final String TAG = "FCMTopicManager";

    /** Push turned on: subscribe every configured topic and store the current token. */
    public static void initTopics() {
        FirebaseMessaging messaging = getMessaging();
        if (messaging == null)
            return;
        messaging.setAutoInitEnabled(true);
        messaging.getToken().addOnSuccessListener(token -> {
            if (!TextUtils.isEmpty(token))
                UserPrefs.setPushToken(token);
        });
        subscribe(messaging, true);
    }

    /** Subscribes (true) or unsubscribes (false) all configured topics. */
    public static void enablePush(boolean enable) {
        FirebaseMessaging messaging = getMessaging();
        if (messaging == null)
            return;
        subscribe(messaging, enable);
    }

    private static List<String> getTopics() {
        List<String> topics = new ArrayList<>();
        String value = AppConfig.getValue("push_topics");
        if (!TextUtils.isEmpty(value)) {
            for (String topic : value.split(",")) {
                if (!TextUtils.isEmpty(topic.trim()))
                    topics.add(topic.trim());
            }
        }
        return topics;
    }

    private static void subscribe(FirebaseMessaging messaging, boolean enable) {
        for (String topic : getTopics()) {
            if (enable)
                messaging.subscribeToTopic(topic)
                        .addOnCompleteListener(t -> Log.d(TAG, "subscribe " + topic + ": " + t.isSuccessful()));
            else
                messaging.unsubscribeFromTopic(topic)
                        .addOnCompleteListener(t -> Log.d(TAG, "unsubscribe " + topic + ": " + t.isSuccessful()));
        }
    }

    private static FirebaseMessaging getMessaging() {
        try {
            return FirebaseMessaging.getInstance();
        } catch (IllegalStateException e) {
            // No FirebaseApp configured on this device: there is no messaging service to talk to.
            Log.w(TAG, "Firebase messaging unavailable: " + e.getMessage());
            return null;
        }
    }
}
