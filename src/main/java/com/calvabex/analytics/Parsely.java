package com.calvabex.analytics;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.AppConfig;

/**
 * Content analytics for the site id in the app config ("parsely_site_id"); nothing is tracked
 * without one.
 */
public class Parsely {
    private static final String TAG = "Parsely";
    private static final int FLUSH_INTERVAL_SECS = 60;
    private static String trackingSiteId = null;

    public static boolean isParselyConfigured(Context context) {
        return !TextUtils.isEmpty(AppConfig.getValue("parsely_site_id"));
    }

    public static synchronized void startTracking(Context context) {
        String siteId = AppConfig.getValue("parsely_site_id");
        if (TextUtils.isEmpty(siteId) || siteId.equals(trackingSiteId))
            return;
        trackingSiteId = siteId;
        // Stand-in for the Parse.ly tracker SDK (not served): the start is written to the log.
        Log.d(TAG, "start tracker site=" + siteId + " flush=" + FLUSH_INTERVAL_SECS + "s");
    }

    public static synchronized void stopTracking(Context context) {
        if (trackingSiteId == null)
            return;
        // Stand-in for the Parse.ly tracker SDK (not served): flush and stop are written to the log.
        Log.d(TAG, "flush and stop tracker site=" + trackingSiteId);
        trackingSiteId = null;
    }
}
