/*
 * Static wrappers over the customer-data platform client. init creates or clears the manager from
 * the app config. Each other call fetches the current instance and returns silently when it is
 * null, so calls made before init, or when no host is configured, are dropped.
 */
package com.calvabex.analytics;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;

import com.calvabex.utils.UserPrefs;

/**
 * Static entry points for the customer-data platform; each does nothing while BlueconicManager
 * is not set up.
 */
public class Blueconic {

    public static void init(Activity activity) {
        BlueconicManager.init(activity);
    }

    public static void LogPageView(Activity activity, String screenName) {
        BlueconicManager manager = BlueconicManager.getInstance();
        // The manager is null before init and whenever the config has no host.
        if (manager != null)
            manager.logPageView(screenName);
    }

    public static void LogCustomEvent(String eventName, String value) {
        BlueconicManager manager = BlueconicManager.getInstance();
        if (manager != null)
            manager.LogCustomEvent(eventName, value);
    }

    public static void setProperty(Context context, String property, String value) {
        BlueconicManager manager = BlueconicManager.getInstance();
        // An empty property name is ignored, and no profile value is set.
        if (manager != null && !TextUtils.isEmpty(property))
            manager.setProfileValue(property, value);
    }

    /**
     * Pushes the signed-in user's details to the profile and logs the login.
     */
    public static void onLoginSuccess(Context context) {
        BlueconicManager manager = BlueconicManager.getInstance();
        if (manager == null)
            return;
        String userId = UserPrefs.getUserID();
        // The user id is sent only when one is stored; the logged_in value and the login event are
        // sent either way.
        if (!TextUtils.isEmpty(userId))
            manager.setProfileValue("user_id", userId);
        manager.setProfileValue("logged_in", "true");
        manager.LogCustomEvent("login", "success");
    }
}
