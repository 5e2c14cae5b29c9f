package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.AppConfig;

/**
 * The real-time audience tracker: set up once for the publisher's domain, it tracks page views
 * with the current section and the user's subscriber state, and forwards user interaction while
 * a page is being tracked (not after pause or stop).
 */
public class AnalyticsManager {
    private static final String TAG = "AnalyticsManager";
    private static boolean initialized = false;
    private static boolean tracking = false;
    private static String section = "";
    private static int subscriberStatus = -1;

    public static synchronized void initAnalytics(Context context) {
        if (initialized)
            return;
        initialized = true;
        String domain = "";
        try {
            String site = AppConfig.getPublisherWebsite();
            if (!TextUtils.isEmpty(site) && Uri.parse(site).getHost() != null)
                domain = Uri.parse(site).getHost();
        } catch (Exception e) {
            e.printStackTrace();
        }
        send("setupTracker domain=" + domain + " app=" + context.getPackageName());
    }

    public static synchronized void setSection(String sectionLabel) {
        section = sectionLabel == null ? "" : sectionLabel;
        send("setSections " + section);
    }

    public static synchronized void setUserSubscriberStatus(int status) {
        if (status == subscriberStatus)
            return;
        subscriberStatus = status;
        send("setUserState " + (status == 1 ? "subscriber" : "anonymous"));
    }

    public static synchronized void logPageView(Context context, String title, String url, String sectionName, String author) {
        initAnalytics(context);
        if (!TextUtils.isEmpty(sectionName))
            section = sectionName;
        tracking = true;
        String viewId = TextUtils.isEmpty(url) ? title : url;
        send("trackView " + viewId + " title=" + title + " section=" + section + " author=" + (author == null ? "" : author));
    }

    public static synchronized void onUserInteraction() {
        if (tracking)
            send("userInteracted");
    }

    public static synchronized void pauseTracking(Activity activity) {
        if (!tracking)
            return;
        tracking = false;
        send("pauseTracker " + activity.getClass().getSimpleName());
    }

    public static synchronized void stopTracking(Activity activity) {
        tracking = false;
        send("stopTracker " + activity.getClass().getSimpleName());
    }

    private static void send(String call) {
        // Stand-in for the audience tracker SDK (not served): the call is written to the log.
        Log.d(TAG, call);
    }
}
