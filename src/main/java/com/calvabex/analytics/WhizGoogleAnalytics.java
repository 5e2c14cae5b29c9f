package com.calvabex.analytics;

import android.text.TextUtils;
import android.util.Log;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Google Analytics events (category, action, label) and screen views. Each event carries the
 * screen last viewed.
 */
public class WhizGoogleAnalytics {
    private static final String TAG = "WhizGoogleAnalytics";
    private static String currentScreen = "";

    public static void logEvent(String category, String action, String label) {
        logEvent(category, action, label, null, null, null);
    }

    /**
     * screenName overrides the current screen for this event; dimension/value add one custom
     * dimension when both are given.
     */
    public static void logEvent(String category, String action, String label, String screenName, String dimension, String dimensionValue) {
        if (TextUtils.isEmpty(category) || TextUtils.isEmpty(action))
            return;
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("category", category);
        hit.put("action", action);
        hit.put("label", label == null ? "" : label);
        hit.put("screen", TextUtils.isEmpty(screenName) ? currentScreen : screenName);
        if (!TextUtils.isEmpty(dimension) && dimensionValue != null)
            hit.put(dimension, dimensionValue);
        send("event", hit);
    }

    public static void logScreenView(String screenName, String screenClass, String contentGroup, String author) {
        if (TextUtils.isEmpty(screenName))
            return;
        currentScreen = screenName;
        Map<String, String> hit = new LinkedHashMap<>();
        hit.put("screen_name", screenName);
        hit.put("screen_class", TextUtils.isEmpty(screenClass) ? screenName : screenClass);
        if (!TextUtils.isEmpty(contentGroup))
            hit.put("content_group", contentGroup);
        if (!TextUtils.isEmpty(author))
            hit.put("author", author);
        send("screen_view", hit);
    }

    private static void send(String type, Map<String, String> hit) {
        // Stand-in for Google Analytics (not served): the hit is written to the log.
        Log.d(TAG, type + " " + hit);
    }
}
