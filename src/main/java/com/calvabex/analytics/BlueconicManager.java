package com.calvabex.analytics;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.AppConfig;

/**
 * The customer-data platform client. It exists only when the app config names its host
 * ("blueconic_host"); getInstance() is null otherwise.
 */
public class BlueconicManager {
    private static final String TAG = "BlueconicManager";
    private static BlueconicManager instance = null;
    private final String host;
    private String currentScreen = "";

    private BlueconicManager(String host) {
        this.host = host;
    }

    public static synchronized BlueconicManager getInstance() {
        return instance;
    }

    static synchronized BlueconicManager init(Activity activity) {
        String host = AppConfig.getValue("blueconic_host");
        if (TextUtils.isEmpty(host)) {
            instance = null;
        } else if (instance == null || !host.equals(instance.host)) {
            instance = new BlueconicManager(host);
            send("init host=" + host + " app=" + activity.getPackageName());
        }
        return instance;
    }

    public void logPageView(String screenName) {
        currentScreen = screenName == null ? "" : screenName;
        send("pageview screen=" + currentScreen);
    }

    public void setProfileValue(String property, String value) {
        send("profile " + property + "=" + value);
    }

    public void LogCustomEvent(String eventName, String value) {
        if (TextUtils.isEmpty(eventName))
            return;
        send("event " + eventName + " " + (value == null ? "" : value) + " screen=" + currentScreen);
    }

    private static void send(String call) {
        // Stand-in for the BlueConic SDK (not served): the call is written to the log.
        Log.d(TAG, call);
    }
}
