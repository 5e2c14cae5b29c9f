/*
 * Opens links in a Custom Tab of the device's Custom Tabs browser and prepares that browser for
 * them. The constructor finds the browser's package and binds to its service. Once the service
 * connects, the browser is warmed up, a session is created, and any URLs queued with
 * addFutureUrl(s) are sent through commit. Until a session exists, queued URLs simply wait in
 * futureUrls. launchUrl works with or without a session. disconnect unbinds the service and clears
 * the client and session, so queued URLs stay queued afterwards.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsClient;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;
import androidx.browser.customtabs.CustomTabsSession;

import java.util.ArrayList;
import java.util.List;

/**
 * Binds to the device's Custom Tabs browser, warms it up and tells it which URLs may be opened
 * next (queued with addFutureUrl(s), sent by commit or once connected). launchUrl opens a link in
 * a Custom Tab; false when the device has no Custom Tabs browser.
 */
public class ChromeCustomTabsHelper {
    private static final String TAG = "ChromeCustomTabsHelper";
    private final String packageName;
    private final List<String> futureUrls = new ArrayList<>();
    private CustomTabsClient client;
    private CustomTabsSession session;
    private CustomTabsServiceConnection connection;

    public ChromeCustomTabsHelper(Activity activity) {
        // Null here when no installed browser supports Custom Tabs; the helper then never binds,
        // and launchUrl returns false.
        packageName = CustomTabsClient.getPackageName(activity, null);
        if (packageName == null)
            return;
        connection = new CustomTabsServiceConnection() {
            @Override
            public void onCustomTabsServiceConnected(ComponentName name, CustomTabsClient c) {
                client = c;
                // Lets the browser start its process ahead of the first launch.
                client.warmup(0);
                session = client.newSession(null);
                // Sends the URLs queued before the connection existed.
                commit();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                client = null;
                // With the session gone, commit keeps URLs queued and launchUrl builds tabs
                // without a session.
                session = null;
            }
        };
        // On a failed bind the connection is dropped, so disconnect does not try to unbind a
        // service that was never bound.
        if (!CustomTabsClient.bindCustomTabsService(activity, packageName, connection))
            connection = null;
    }

    public void addFutureUrl(String url) {
        // Null and empty URLs are ignored, so the queue holds only text Uri.parse can take.
        if (!TextUtils.isEmpty(url))
            futureUrls.add(url);
    }

    public void addFutureUrls(List<String> urls) {
        for (String url : urls)
            addFutureUrl(url);
    }

    /** Sends the queued URLs to the browser: the first as the likeliest, the rest as other likely ones. */
    public void commit() {
        // Without a session the URLs stay queued until onCustomTabsServiceConnected calls this
        // again.
        if (session == null || futureUrls.isEmpty())
            return;
        List<Bundle> others = new ArrayList<>();
        // Starts at index 1: for a queue [a, b, c], a becomes the likeliest URL and b and c each
        // go into their own bundle.
        for (int i = 1; i < futureUrls.size(); i++) {
            Bundle b = new Bundle();
            b.putParcelable(CustomTabsService.KEY_URL, Uri.parse(futureUrls.get(i)));
            others.add(b);
        }
        session.mayLaunchUrl(Uri.parse(futureUrls.get(0)), null, others);
        // Cleared so a later commit does not resend the same URLs.
        futureUrls.clear();
    }

    public boolean launchUrl(Activity activity, String url, String title, String imageUrl) {
        if (packageName == null || TextUtils.isEmpty(url))
            return false;
        // The session may still be null here; the tab then opens without the session's warm-up
        // link.
        CustomTabsIntent intent = new CustomTabsIntent.Builder(session)
                .setShowTitle(true)
                .setShareState(CustomTabsIntent.SHARE_STATE_ON)
                .setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder()
                        .setToolbarColor(AppConfig.getAppColorScheme()).build())
                .build();
        // Pins the intent to the package found at construction, so another browser does not handle
        // it.
        intent.intent.setPackage(packageName);
        try {
            intent.launchUrl(activity, Uri.parse(url));
            // The title and image URL are only written to the log.
            Log.d(TAG, "opened " + title + " " + url + (imageUrl == null ? "" : " image " + imageUrl));
            return true;
        } catch (ActivityNotFoundException e) {
            Log.e(TAG, "launchUrl " + url, e);
            return false;
        }
    }

    public void disconnect(Activity activity) {
        if (connection != null) {
            try {
                // Unbinding a connection the system no longer knows throws
                // IllegalArgumentException; that is logged and the fields are cleared anyway.
                activity.unbindService(connection);
            } catch (IllegalArgumentException e) {
                Log.e(TAG, "disconnect", e);
            }
        }
        // Clearing the connection makes a second disconnect skip the unbind.
        connection = null;
        client = null;
        session = null;
    }
}
