package com.calvabex.analytics;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

/**
 * The activity-based analytics tracker: activity start/stop, page views and events. Events carry
 * the page last viewed.
 */
public class Analytics {
    private static final String TAG = "Analytics";
    private static String lastPageView = "";

    public static void startTracking(Activity activity) {
        send("activityStart " + activity.getClass().getSimpleName());
    }

    public static void stopTracking(Activity activity) {
        send("activityStop " + activity.getClass().getSimpleName());
    }

    public static void logPageView(String title) {
        if (TextUtils.isEmpty(title))
            return;
        lastPageView = title;
        send("pageView " + title);
    }

    public static void logEvent(String category, String action, String label) {
        if (TextUtils.isEmpty(category))
            return;
        send("event " + category + " / " + action + " / " + (label == null ? "" : label) + " @ " + lastPageView);
    }

    private static void send(String hit) {
        // Stand-in for the analytics tracker SDK (not served): the hit is written to the log.
        Log.d(TAG, hit);
    }
}
