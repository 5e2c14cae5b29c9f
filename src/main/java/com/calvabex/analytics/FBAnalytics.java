package com.calvabex.analytics;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

/**
 * App events in the Firebase Analytics form: a name and its parameters.
 */
public class FBAnalytics {
    private static final String TAG = "FBAnalytics";

    public static class Param {
        public static final String CCPA_ITEM = "ccpa_item";
        public static final String CONTENT_URL = "content_url";
        public static final String GEOFENCE_LOCATION_PERMISSION_TYPE = "location_permission_type";
        public static final String SECTION_NAME = "section_name";
        public static final String SETTINGS_ITEM = "settings_item";
        public static final String VIDEO_TITLE = "video_title";
    }

    /**
     * A built event: its name and parameters.
     */
    public static class Event {
        public final String name;
        public final Bundle params;

        Event(String name, Bundle params) {
            this.name = name;
            this.params = params;
        }
    }

    public static class EventBuilder {
        private String eventName;
        private final Bundle params = new Bundle();

        public EventBuilder() {
        }

        public EventBuilder(String eventName) {
            this.eventName = eventName;
        }

        public void setEventName(String eventName) {
            this.eventName = eventName;
        }

        public EventBuilder add(String key, String value) {
            if (!TextUtils.isEmpty(key))
                params.putString(key, value);
            return this;
        }

        public Event build() {
            return new Event(eventName, new Bundle(params));
        }
    }

    public static void logEvent(Event event) {
        if (event == null || TextUtils.isEmpty(event.name))
            return;
        // Stand-in for Firebase Analytics (not served): the event is written to the log.
        Log.d(TAG, "logEvent " + event.name + " " + event.params);
    }

    public static void logEvent(String eventName) {
        logEvent(new EventBuilder(eventName).build());
    }

    public static void setLoggedInProperty(boolean loggedIn) {
        // Stand-in for Firebase Analytics (not served): the user property is written to the log.
        Log.d(TAG, "setUserProperty logged_in=" + (loggedIn ? "yes" : "no"));
    }
}
