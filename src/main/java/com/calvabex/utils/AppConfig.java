package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app config the publisher's server sends (config.json), kept in preferences so a start without network
 * still has the last one.
 */
public class AppConfig {
    private static final int DEFAULT_COLOR = 0xFF1565C0;
    private static JSONObject config;
    private static Context loadedFrom;

    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences("AppConfig", Context.MODE_PRIVATE);
    }

    /** Parses and stores a downloaded config; false (and nothing changed) when it is not a JSON object. */
    public static synchronized boolean setConfig(String json) {
        if (json == null)
            return false;
        try {
            JSONObject parsed = new JSONObject(json);
            prefs().edit().putString("config", json).apply();
            config = parsed;
            loadedFrom = MFApp.getContext();
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    static synchronized JSONObject config() {
        if (config == null || loadedFrom != MFApp.getContext()) {
            loadedFrom = MFApp.getContext();
            try {
                config = new JSONObject(prefs().getString("config", "{}"));
            } catch (JSONException e) {
                config = new JSONObject();
            }
        }
        return config;
    }

    /** A top-level value of the config as text (objects and arrays as their JSON text); null when absent. */
    public static String getValue(String key) {
        Object value = config().opt(key);
        return value == null || value == JSONObject.NULL ? null : value.toString();
    }

    private static String text(String key) {
        String value = getValue(key);
        return value == null ? "" : value;
    }

    public static int getAppColorScheme() {
        try {
            return Color.parseColor(text("app_color"));
        } catch (IllegalArgumentException | StringIndexOutOfBoundsException e) {
            return DEFAULT_COLOR;
        }
    }

    public static String getSectionsUrl() { return getValue("sections_url"); }
    public static String getAuthorizationUrl() { return getValue("authorization_url"); }
    /** "piano", "auth0" or anything else (in-app login dialog); never null. */
    public static String getLoginType() { return text("login_type"); }
    public static String getPublisherWebsite() { return getValue("publisher_website"); }
    public static String getFaqUrl() { return getValue("faq_url"); }
    public static String getLoginHelpUrl() { return getValue("login_help_url"); }
    public static String getForgotPasswordUrl() { return getValue("forgot_password_url"); }
    public static String getPrivacyPolicyUrl() { return getValue("privacy_policy_url"); }
    public static String getTermsConditionsUrl() { return getValue("terms_conditions_url"); }
    public static String getGeofenceUrl() { return getValue("geofence_url"); }
    /** Ticker settings JSON ({"url":..., "height":...}); null when the app has no ticker. */
    public static String getTicker() { return getValue("ticker"); }
    /** JSON with "user_consent_html". */
    public static String getUserConsentScreen() { return getValue("user_consent_screen"); }
    /** Minutes between app-start ads when the interstitial settings give none. */
    public static int getForegroundTimeLimit() { return config().optInt("foreground_time_limit", 30); }

    public static boolean useDfpAds() { return config().optBoolean("use_dfp_ads"); }
    public static String getBannerAds() { return getValue("banner_ads"); }
    /** JSON with "app_foreground_freq" (minutes, as a string). */
    public static String getInterstitialAds() { return getValue("interstitial_ads"); }
    public static String getNativeAds() { return getValue("native_ads"); }
    public static String getDfpBannerAd() { return getValue("dfp_banner_ad"); }
    public static String getDfpFullPagePortraitAd() { return getValue("dfp_full_page_ad_portrait"); }
    public static String getDfpFullPageAdLandscape() { return getValue("dfp_full_page_ad_landscape"); }
    public static String getVideoAdUrl() { return getValue("video_ad_url"); }
}
