/*
 * Shows the "alerts" list of the alerts document as rows in one layout of a screen, polled every
 * minute. getInstance keeps one table for the current screen and layout, and replaces it and stops
 * its polling when either changes. load schedules the next poll, downloads on a background thread
 * and posts the list back to the main thread. There show rebuilds the rows, skips alerts without a
 * title or with a closed id, and records the ids it shows. closeAlertTable moves those ids into
 * the closed set, so later polls show only alerts with new ids.
 */
package com.calvabex.alerttable;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.activity.WebkitActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.HttpText;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The alert table of the section front: the "alerts" list of the alerts document at the config's
 * "alerts_url", polled every minute while resumed. Closing it hides the alerts shown until a new
 * one arrives.
 */
public class AlertTable {

    private static final String TAG = "AlertTable";
    private static final long REFRESH_MS = 60 * 1000;

    /**
     * The current table; the static entry points act on it and do nothing while it is null.
     */
    private static AlertTable sInstance;

    private final WeakReference<Activity> activityRef;
    private final int layoutId;
    /**
     * Rebuilt on every show; closedIds instead grows for the life of this instance.
     */
    private final List<String> shownIds = new ArrayList<>();
    private final Set<String> closedIds = new HashSet<>();
    private Handler handler;
    /**
     * This runs the static update, so a pending refresh loads whichever table is current.
     */
    private final Runnable refresh = AlertTable::update;

    private AlertTable(Activity activity, int layoutId) {
        this.activityRef = new WeakReference<>(activity);
        this.layoutId = layoutId;
        ViewGroup layout = activity.findViewById(layoutId);
        // With no view of that id, nothing is inflated and show later returns early.
        if (layout != null) {
            // The list goes before the layout's close button.
            if (layout.findViewById(R.id.alertTableRows) == null)
                layout.addView(LayoutInflater.from(activity).inflate(R.layout.alert_table, layout, false), 0);
            // The table stays hidden until show finds at least one alert to list.
            layout.setVisibility(View.GONE);
        }
    }

    public static AlertTable getInstance(Activity activity, int layoutId) {
        // A new screen or layout gets a fresh instance, so its closed ids start empty.
        if (sInstance == null || sInstance.activityRef.get() != activity || sInstance.layoutId != layoutId) {
            if (sInstance != null)
                sInstance.stopRefresh();
            sInstance = new AlertTable(activity, layoutId);
        }
        return sInstance;
    }

    /**
     * Starts or restarts polling; it does nothing before getInstance has created a table.
     */
    public static void update() {
        if (sInstance != null)
            sInstance.load();
    }

    public static void pause() {
        if (sInstance != null)
            sInstance.stopRefresh();
    }

    public static void destroy() {
        pause();
        // Dropping the instance makes pending download results fail the sInstance check in load.
        sInstance = null;
    }

    public static void closeAlertTable() {
        if (sInstance == null)
            return;
        // For example, with A and B shown, both are closed, and a later poll returning A, B and C
        // lists only C.
        sInstance.closedIds.addAll(sInstance.shownIds);
        Activity activity = sInstance.activityRef.get();
        View layout = activity == null ? null : activity.findViewById(sInstance.layoutId);
        // The layout is hidden at once rather than waiting for the next poll.
        if (layout != null)
            layout.setVisibility(View.GONE);
    }

    private void load() {
        final Activity activity = activityRef.get();
        final String url = AppConfig.getValue("alerts_url");
        // Pending refreshes are cancelled first, so repeated update calls keep a single loop.
        stopRefresh();
        if (activity == null || TextUtils.isEmpty(url))
            return;
        handler = new Handler(Looper.getMainLooper());
        // The next poll is scheduled before the download, so a failure does not stop polling.
        handler.postDelayed(refresh, REFRESH_MS);
        new Thread(() -> {
            try {
                // A document with no "alerts" array gives null, which show treats as empty, so the
                // table is hidden.
                final JSONArray alerts = new JSONObject(HttpText.get(url)).optJSONArray("alerts");
                new Handler(Looper.getMainLooper()).post(() -> {
                    // Results for a table that was replaced or destroyed while downloading are
                    // discarded.
                    if (sInstance == this && !activity.isFinishing())
                        show(activity, alerts);
                });
            } catch (Exception e) {
                Log.w(TAG, "alerts download failed: " + e.getMessage());
            }
        }, "AlertTable").start();
    }

    private void show(final Activity activity, JSONArray alerts) {
        ViewGroup layout = activity.findViewById(layoutId);
        if (layout == null)
            return;
        ViewGroup rows = layout.findViewById(R.id.alertTableRows);
        // Rows are rebuilt from scratch so they match the latest document, removed alerts
        // included.
        rows.removeAllViews();
        shownIds.clear();
        for (int i = 0; alerts != null && i < alerts.length(); i++) {
            JSONObject alert = alerts.optJSONObject(i);
            if (alert == null || TextUtils.isEmpty(alert.optString("title")))
                continue;
            // Without an id the title serves as the id, so a retitled alert counts as new.
            String id = alert.optString("id", alert.optString("title"));
            if (closedIds.contains(id))
                continue;
            shownIds.add(id);

            View row = LayoutInflater.from(activity).inflate(R.layout.row_alert_table, rows, false);
            ((TextView) row.findViewById(R.id.alertRowTitle)).setText(alert.optString("title"));
            ((TextView) row.findViewById(R.id.alertRowTime)).setText(alert.optString("time"));
            final String link = alert.optString("url");
            final String title = alert.optString("title");
            // A row opens the web view only when its alert has a URL; otherwise it is not
            // clickable.
            if (!TextUtils.isEmpty(link))
                row.setOnClickListener(v -> activity.startActivity(new Intent(activity, WebkitActivity.class)
                        .putExtra("WebKitUrl", link).putExtra("Title", title)));
            rows.addView(row);
        }
        // The table is visible only while at least one unclosed, titled alert is listed.
        layout.setVisibility(shownIds.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private void stopRefresh() {
        if (handler != null)
            handler.removeCallbacks(refresh);
        handler = null;
    }
}
