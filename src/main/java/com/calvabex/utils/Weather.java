/*
 * Fills a header container with current weather from a JSON document and opens a weather page on
 * tap. setWeather shows the static cache at once when it came from the same URL. Unless that cache
 * is fresh, it downloads on a background thread and posts the result to the main looper, the only
 * place the three cache fields are written and bind runs. onWeatherClicked prefers a section URL
 * and falls back to the cached document's link.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.mflib_common.R;

import org.json.JSONObject;

/**
 * The header weather widget, filled from the weather document at the config's "weather_url"
 * ({"temperature", "unit", "condition", "icon", "link"}).
 */
public class Weather {

    private static final String TAG = "Weather";

    private static JSONObject sWeather;
    private static String sUrl;
    private static long sFetchedAt;

    /** Shows the cached weather and downloads it again when older than 15 min or when forced. */
    public static void setWeather(final Activity activity, final int layoutId, boolean forceRefresh) {
        final ViewGroup layout = activity.findViewById(layoutId);
        if (layout == null)
            return;
        final String url = AppConfig.getValue("weather_url");
        if (TextUtils.isEmpty(url)) {
            layout.setVisibility(View.GONE);
            return;
        }
        // The cache counts only for the same URL, so a changed weather_url hides the widget until
        // its own download arrives.
        boolean cached = sWeather != null && url.equals(sUrl);
        if (cached)
            bind(layout, sWeather);
        else
            layout.setVisibility(View.GONE);

        // Skips the network only when a cached document exists, is under 15 minutes old and no
        // refresh is forced.
        if (!forceRefresh && cached && !Utils.isUpdateNeeded(sFetchedAt))
            return;
        new Thread(() -> {
            JSONObject weather = null;
            try {
                weather = new JSONObject(HttpText.get(url));
            } catch (Exception e) {
                Log.w(TAG, "weather download failed: " + e.getMessage());
            }
            final JSONObject result = weather;
            new Handler(Looper.getMainLooper()).post(() -> {
                // A failed download or parse leaves the old cache and the widget as they were.
                if (result == null)
                    return;
                sWeather = result;
                sUrl = url;
                sFetchedAt = System.currentTimeMillis();
                // The cache is stored even if the activity is finishing; only the binding to its
                // views is skipped.
                if (!activity.isFinishing())
                    bind(layout, result);
            });
        }, "Weather").start();
    }

    private static void bind(ViewGroup layout, JSONObject weather) {
        // Inflates the widget into the container only when it is not there yet, replacing any
        // other children; later binds reuse the same views.
        if (layout.findViewById(R.id.weatherTemp) == null) {
            layout.removeAllViews();
            LayoutInflater.from(layout.getContext()).inflate(R.layout.weather_widget, layout, true);
        }
        // optString gives "" for missing keys. Temperature "21" with unit "C" shows 21°C, while a
        // missing temperature shows nothing rather than a bare degree sign.
        String temp = weather.optString("temperature");
        ((TextView) layout.findViewById(R.id.weatherTemp)).setText(TextUtils.isEmpty(temp) ? "" : temp + "\u00B0" + weather.optString("unit"));
        ((TextView) layout.findViewById(R.id.weatherCondition)).setText(weather.optString("condition"));

        ImageView icon = layout.findViewById(R.id.weatherIcon);
        String iconUrl = weather.optString("icon");
        if (TextUtils.isEmpty(iconUrl)) {
            icon.setVisibility(View.GONE);
        } else {
            icon.setVisibility(View.VISIBLE);
            Glide.with(icon).load(iconUrl).into(icon);
        }
        layout.setVisibility(View.VISIBLE);
    }

    /** Opens the weather section's page (type 10 or 13), else the weather document's link. */
    public static void onWeatherClicked(Activity activity) {
        SectionHandler.NewsSection section = SectionHandler.findSectionByType(10);
        // A type 10 section without a URL also falls through to type 13; with neither section
        // found, the title becomes "Weather".
        if (section == null || TextUtils.isEmpty(section.mUrl))
            section = SectionHandler.findSectionByType(13);

        String url = section != null ? section.mUrl : null;
        String title = section != null ? section.mLabel : "Weather";
        if (TextUtils.isEmpty(url) && sWeather != null)
            url = sWeather.optString("link");
        if (TextUtils.isEmpty(url))
            return;

        activity.startActivity(new Intent(activity, WebkitActivity.class)
                .putExtra("WebKitUrl", url)
                .putExtra("Title", title)
                .putExtra("Section", title));
    }
}
