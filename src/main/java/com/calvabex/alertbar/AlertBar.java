/*
 * Polls the alerts document and drives the breaking-news and live-TV bars of one screen at a time,
 * through static state. createAlerBars records the screen weakly with its two bar layouts and
 * inflates the bar content. update then schedules its own next run on the main looper, downloads
 * on a background thread and posts the result back to the main thread. There show hands the
 * breaking-news part to BreakingNewsAlertBar and keeps the live-TV part. The close methods record
 * the current alert id, and a bar stays hidden while that id is still the current alert. pause and
 * destroy cancel the pending run.
 */
package com.calvabex.alertbar;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.HttpText;

import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The breaking-news and live-TV bars of the section front, from the alerts document at the
 * config's "alerts_url" ({"breaking_news": {...}, "live_tv": {...}}), polled every minute while
 * the screen is resumed. A closed alert stays hidden on that screen until a different one arrives.
 */
public class AlertBar {

    private static final String TAG = "AlertBar";
    /**
     * 60 * 1000 = 60,000 ms between downloads.
     */
    private static final long REFRESH_MS = 60 * 1000;

    /**
     * A weak reference, so this static field does not keep a finished activity alive.
     */
    private static WeakReference<Activity> sActivity;
    private static int sNewsLayoutId;
    private static int sTvLayoutId;
    /**
     * The last live-TV alert, kept so closeTVAlertBar can read its id.
     */
    private static JSONObject sTvAlert;
    /**
     * Ids of the alerts the user closed on this screen, compared with the current alert ids on
     * every bind.
     */
    private static String sClosedNewsId;
    private static String sClosedTvId;
    /**
     * The handler holding the pending refresh; null when nothing is scheduled.
     */
    private static Handler sHandler;
    /**
     * Each refresh re-runs update, which schedules the next one, and this forms the polling loop.
     */
    private static final Runnable sRefresh = AlertBar::update;

    /**
     * Must be called before update, which does nothing until a screen is recorded here.
     */
    public static void createAlerBars(Activity activity, int breakingNewsLayoutId, int liveTVLayoutId) {
        // Closed alerts stay closed for the life of one screen, pull-to-refresh included.
        if (sActivity == null || sActivity.get() != activity) {
            sClosedNewsId = null;
            sClosedTvId = null;
        }
        // Replaced even for the same activity, so the layout ids given last are the ones used.
        sActivity = new WeakReference<>(activity);
        sNewsLayoutId = breakingNewsLayoutId;
        sTvLayoutId = liveTVLayoutId;
        prepare(activity.findViewById(breakingNewsLayoutId), R.layout.alert_bar_news, R.id.newsAlertText);
        prepare(activity.findViewById(liveTVLayoutId), R.layout.alert_bar_tv, R.id.tvAlertText);
    }

    private static void prepare(ViewGroup layout, int barLayout, int textId) {
        // The activity may have no view with this id; that bar is then skipped.
        if (layout == null)
            return;
        // The bar's content goes before the layout's close button; the bar shows once an alert arrives.
        if (layout.findViewById(textId) == null) {
            layout.addView(LayoutInflater.from(layout.getContext()).inflate(barLayout, layout, false), 0);
            layout.setVisibility(View.GONE);
        }
    }

    /** Downloads the alerts now and again every minute until pause() or destroy(). */
    public static void update() {
        // The activity may already have been collected, or destroy() may have cleared the
        // reference.
        final Activity activity = sActivity == null ? null : sActivity.get();
        final String url = AppConfig.getValue("alerts_url");
        // Any pending run is cancelled first, so calling update again never leaves two polling
        // loops.
        stopRefresh();
        if (activity == null || TextUtils.isEmpty(url))
            return;
        sHandler = new Handler(Looper.getMainLooper());
        // The next run is scheduled before the download, so a failed download does not end
        // polling.
        sHandler.postDelayed(sRefresh, REFRESH_MS);
        // The network read runs off the main thread; only the view work is posted back.
        new Thread(() -> {
            try {
                final JSONObject alerts = new JSONObject(HttpText.get(url));
                new Handler(Looper.getMainLooper()).post(() -> {
                    // The result is dropped if the screen was replaced, destroyed or is finishing
                    // while the download ran.
                    if (sActivity != null && sActivity.get() == activity && !activity.isFinishing())
                        show(activity, alerts);
                });
            } catch (Exception e) {
                // On failure the bars keep whatever they last showed until the next poll.
                Log.w(TAG, "alerts download failed: " + e.getMessage());
            }
        }, "AlertBar").start();
    }

    private static void show(Activity activity, JSONObject alerts) {
        // A missing key gives null, which clears the breaking-news alert and hides its bar.
        BreakingNewsAlertBar.setAlert(alerts.optJSONObject("breaking_news"));
        sTvAlert = alerts.optJSONObject("live_tv");
        bindNews(activity);
        bindTv(activity);
    }

    private static void bindNews(Activity activity) {
        ViewGroup bar = activity.findViewById(sNewsLayoutId);
        // The bar is passed as dismissed when the current alert id equals the closed one; a
        // different id shows it again.
        if (bar != null)
            BreakingNewsAlertBar.bind(activity, bar, TextUtils.equals(BreakingNewsAlertBar.getAlertId(), sClosedNewsId));
    }

    private static void bindTv(final Activity activity) {
        ViewGroup bar = activity.findViewById(sTvLayoutId);
        if (bar == null)
            return;
        final JSONObject alert = sTvAlert;
        // The bar is hidden when there is no alert, the alert has no title, or its id was closed.
        if (alert == null || TextUtils.isEmpty(alert.optString("title")) || TextUtils.equals(tvId(alert), sClosedTvId)) {
            bar.setVisibility(View.GONE);
            return;
        }
        TextView text = bar.findViewById(R.id.tvAlertText);
        text.setText(alert.optString("title"));
        text.setSelected(true);
        final String url = alert.optString("url");
        // A tap opens the video player only when the alert has a URL; null clears a listener left
        // from an earlier alert.
        text.setOnClickListener(TextUtils.isEmpty(url) ? null
                : v -> VideoPlayerActivity.startActivity(activity, 0, alert.optString("title"), url, null));
        bar.setVisibility(View.VISIBLE);
    }

    private static String tvId(JSONObject alert) {
        // The id falls back to the title, e.g. {"title":"Live"} with no id gives "Live", so a
        // retitled alert counts as a new one.
        return alert.optString("id", alert.optString("title"));
    }

    public static void pause() {
        stopRefresh();
    }

    public static void destroy() {
        stopRefresh();
        // Clearing the screen makes late download results fail the check in update's callback and
        // makes later updates do nothing.
        sActivity = null;
    }

    public static void closeNewsAlertBar() {
        // Rebinding right away hides the bar, because the current id now matches the closed one.
        sClosedNewsId = BreakingNewsAlertBar.getAlertId();
        Activity activity = sActivity == null ? null : sActivity.get();
        if (activity != null)
            bindNews(activity);
    }

    public static void closeTVAlertBar() {
        // With no live-TV alert the closed id is left unchanged.
        if (sTvAlert != null)
            sClosedTvId = tvId(sTvAlert);
        Activity activity = sActivity == null ? null : sActivity.get();
        if (activity != null)
            bindTv(activity);
    }

    private static void stopRefresh() {
        // Removes only the pending refresh; a download already running still posts its result.
        if (sHandler != null)
            sHandler.removeCallbacks(sRefresh);
        sHandler = null;
    }
}
