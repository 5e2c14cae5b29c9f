package com.calvabex.utils;

import org.json.JSONObject;

/**
 * Remote settings. Firebase Remote Config is not served: the values come from the "remote_config" object of the
 * app config the publisher's server sends.
 */
public class RemoteConfig {

    private static JSONObject values() {
        JSONObject values = AppConfig.config().optJSONObject("remote_config");
        return values == null ? new JSONObject() : values;
    }

    public static boolean getBoolean(String key) {
        return values().optBoolean(key);
    }

    /** Whether iSay sections get the app's own floating submit button. */
    public static boolean useCustomISay() {
        return getBoolean("UseCustomISay");
    }
}
