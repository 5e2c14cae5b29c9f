package com.dorvanix.browserloginlib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.util.Log;

import androidx.browser.customtabs.CustomTabColorSchemeParams;
import androidx.browser.customtabs.CustomTabsIntent;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;

/**
 * Opens the login page in a Custom Tab for its activity. The tab counts as opened once it has
 * covered the activity (the activity paused after the launch), so the activity's first onResume
 * does not read as a return from the tab.
 */
public class BrowserLoginHandler {
    private final Activity activity;
    private boolean launched = false;
    private boolean tabOpened = false;

    public BrowserLoginHandler(Activity activity) {
        this.activity = activity;
        if (activity instanceof LifecycleOwner) {
            ((LifecycleOwner) activity).getLifecycle().addObserver((LifecycleEventObserver) (source, event) -> {
                if (event == Lifecycle.Event.ON_PAUSE && launched)
                    tabOpened = true;
            });
        }
    }

    public void openInChromeCustomTabWithCallback(String url, int colorScheme) {
        CustomTabsIntent.Builder builder = new CustomTabsIntent.Builder().setShowTitle(true);
        if (colorScheme != 0)
            builder.setDefaultColorSchemeParams(new CustomTabColorSchemeParams.Builder().setToolbarColor(colorScheme).build());
        try {
            builder.build().launchUrl(activity, Uri.parse(url));
            launched = true;
        } catch (ActivityNotFoundException e) {
            Log.e("BrowserLoginHandler", "no browser for " + url, e);
            activity.onBackPressed();
        }
    }

    /** True after the tab covered the activity, unless the activity is already finishing (redirect received). */
    public boolean isTabOpened() {
        return tabOpened && !activity.isFinishing();
    }
}
