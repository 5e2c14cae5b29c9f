/*
 * Each call starts its own background thread for one GET. The body is ignored, and the caller
 * neither waits nor learns the outcome.
 */
package com.calvabex.pushnotification;

import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.HttpText;

/**
 * Reports push received/opened events by requesting the analytics URL the push carried.
 */
public class PushAnalyticsWhiz {

    private static final String TAG = "PushAnalyticsWhiz";

    public static void logPushAnalytics(final String url) {
        if (TextUtils.isEmpty(url))
            return;
        // Failures are only logged, with no retry, so a lost event stays lost.
        new Thread(() -> {
            try {
                HttpText.get(url);
                Log.d(TAG, "logged " + url);
            } catch (Exception e) {
                Log.w(TAG, "push analytics failed: " + url, e);
            }
        }, "PushAnalyticsWhiz").start();
    }
}
