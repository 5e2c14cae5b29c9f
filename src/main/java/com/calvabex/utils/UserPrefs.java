/*
 * Keeps the app's settings as static accessors over one private preferences file, so callers never
 * handle SharedPreferences or key strings. Every call fetches the file again through prefs().
 * Setters funnel through put, which picks the typed editor method from the value's boxed type and
 * applies it. Most getters return a fixed default for an absent key. Each key literal is repeated
 * in its getter and setter, so a rename must change both, and resetPubPrefs drops the
 * publication-bound keys in one edit.
 */
package com.calvabex.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;

/**
 * The user's settings and state, in the SharedPreferences file "UserPrefs".
 */
public class UserPrefs {

    /**
     * Uses the application context from MFApp, so it works without an activity. MODE_PRIVATE keeps
     * the file to this app, and the framework hands back the same cached instance on each lookup.
     */
    private static SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences("UserPrefs", Context.MODE_PRIVATE);
    }

    /**
     * Boolean, Integer, Long and Float get their typed put. Anything else is cast to String, so
     * another type, such as a Double, throws ClassCastException. A null value reaches putString,
     * which removes the key, so str then reads it as empty.
     */
    private static void put(String key, Object value) {
        SharedPreferences.Editor editor = prefs().edit();
        if (value instanceof Boolean) editor.putBoolean(key, (Boolean) value);
        else if (value instanceof Integer) editor.putInt(key, (Integer) value);
        else if (value instanceof Long) editor.putLong(key, (Long) value);
        else if (value instanceof Float) editor.putFloat(key, (Float) value);
        else editor.putString(key, (String) value);
        // apply changes the in-memory copy at once, so a getter called right after sees the new
        // value. The disk write runs in the background and reports no failure.
        editor.apply();
    }

    private static String str(String key) {
        // Absent keys read as an empty string, never null, so callers test for emptiness. A key
        // stored with another type makes getString throw ClassCastException.
        return prefs().getString(key, "");
    }

    // piano / authorization
    public static String getAccessToken() { return str("AccessToken"); }
    public static void setAccessToken(String token) { put("AccessToken", token); }
    public static String getRefreshToken() { return str("RefreshToken"); }
    public static void setRefreshToken(String token) { put("RefreshToken", token); }
    /** The piano callback's "user" is the user id the web pages get. */
    public static String getUserID() { return str("UserID"); }
    /**
     * Writes the same "UserID" key that getUserID reads, though the method names differ.
     */
    public static void setUser(String user) { put("UserID", user); }
    public static void setPianoUid(String uid) { put("PianoUid", uid); }
    public static boolean getAuthorisation() { return prefs().getBoolean("Authorisation", false); }
    public static void setAuthorisation(boolean authorised) { put("Authorisation", authorised); }
    public static String getExpiryDate() { return str("ExpiryDate"); }
    public static void setExpiryDate(String expiry) { put("ExpiryDate", expiry); }
    public static String getProductCode() { return str("ProductCode"); }
    public static void setProductCode(String productCode) { put("ProductCode", productCode); }
    public static boolean isLoggedIn() { return prefs().getBoolean("LoggedIn", false); }

    // Auth0
    public static boolean isAuth0LoggedIn() { return prefs().getBoolean("Auth0LoggedIn", false); }
    public static void setAuth0LoggedInStatus(boolean loggedIn) { put("Auth0LoggedIn", loggedIn); }
    public static void setAuth0AccessToken(String token) { put("Auth0AccessToken", token); }
    public static void setAuth0UserEmailID(String email) { put("Auth0UserEmailID", email); }
    public static void setAuth0UserName(String name) { put("Auth0UserName", name); }
    public static String getAuth0UserID() { return str("Auth0UserID"); }
    public static void setAuth0UserID(String id) { put("Auth0UserID", id); }

    // push
    public static String getPushToken() { return str("PushToken"); }
    public static void setPushToken(String token) { put("PushToken", token); }
    /** R.integer.pushNotConfigured until the user has chosen. */
    public static int getWhizPushEnabled() {
        // Until setWhizPushEnabled has stored a value, the fallback is read from the resources on
        // every call, so changing that resource changes what an unset preference reports.
        return prefs().getInt("WhizPushEnabled", MFApp.getContext().getResources().getInteger(R.integer.pushNotConfigured));
    }
    public static void setWhizPushEnabled(int value) { put("WhizPushEnabled", value); }
    public static int getWhizPushEnabledFirstTime() { return prefs().getInt("WhizPushEnabledFirstTime", 0); }
    public static void setWhizPushEnabledFirstTime(int value) { put("WhizPushEnabledFirstTime", value); }

    // first-run dialogs
    public static boolean isUserConsentAccepted() { return prefs().getBoolean("UserConsentAccepted", false); }
    public static void setUserConsentAccepted(boolean accepted) { put("UserConsentAccepted", accepted); }
    public static boolean isCCPAAccpeted() { return prefs().getBoolean("CCPAAccepted", false); }
    public static void setIsCCPAAccpeted(boolean accepted) { put("CCPAAccepted", accepted); }
    /** No location lookup is rebuilt: the app config's "ccpa_device_in_ca" decides. */
    public static boolean isCCPADeviceInCA() {
        // Compared case-sensitively with the literal "true", so a missing value, "TRUE" or "1" all
        // give false. The preferences file plays no part here.
        return "true".equals(AppConfig.getValue("ccpa_device_in_ca"));
    }
    public static boolean isCCPADoNotSell() { return prefs().getBoolean("CCPADoNotSell", false); }
    public static void setCCPADoNotSell(boolean doNotSell) { put("CCPADoNotSell", doNotSell); }
    public static boolean isDomainVerificationDialogShown() { return prefs().getBoolean("DomainVerificationShown", false); }
    /**
     * Only ever stores true; nothing in this class sets the flag back to false.
     */
    public static void setDomainVerificationDialogShown() { put("DomainVerificationShown", true); }
    public static boolean isLocationPermissionDialogShown() { return prefs().getBoolean("LocationPermissionShown", false); }
    public static void setLocationPermissionDialogShown() { put("LocationPermissionShown", true); }
    public static long getAppUpdateCheckedDate() { return prefs().getLong("AppUpdateCheckedDate", 0); }
    public static void setAppUpdateCheckedDate(long date) { put("AppUpdateCheckedDate", date); }

    // ads
    public static long getAppStartAdTime() { return prefs().getLong("AppStartAdTime", 0); }
    public static void setAppStartAdTime(long time) { put("AppStartAdTime", time); }

    // audio
    public static boolean isLiveAudioAutoPlayDailogShown() { return prefs().getBoolean("LiveAudioAutoPlayDialogShown", false); }
    public static void setLiveAudioAutoPlayDailogShown(boolean shown) { put("LiveAudioAutoPlayDialogShown", shown); }
    public static boolean isLiveAudioAutoPlayEnabled() { return prefs().getBoolean("LiveAudioAutoPlayEnabled", false); }
    public static void setLiveAudioAutoPlayEnabled(boolean enabled) { put("LiveAudioAutoPlayEnabled", enabled); }
    /**
     * The caller supplies the default, so an unset speed returns whatever it passes.
     */
    public static float getAudioPlaybackSpeed(float defaultValue) { return prefs().getFloat("AudioPlaybackSpeed", defaultValue); }

    // sections and publication
    public static long getTimelineLastUpdated() { return prefs().getLong("TimelineLastUpdated", 0); }
    /**
     * 0 when never set; Utils.isUpdateNeeded treats any value of 0 or less as needing a reload.
     */
    public static void setTimelineLastUpdated(long time) { put("TimelineLastUpdated", time); }
    /** Comma-separated section ids the user picked for the timeline / My Home. */
    public static String getTimelineSectionIds() { return str("TimelineSectionIds"); }
    /**
     * The ids travel as one string. Splitting and joining them is left to callers, and an absent
     * list reads as an empty string.
     */
    public static void setTimelineSectionIds(String ids) { put("TimelineSectionIds", ids); }
    public static String getMyHomeSectionIds() { return str("MyHomeSectionIds"); }
    public static void setMyHomeSectionIds(String ids) { put("MyHomeSectionIds", ids); }
    public static String getFavoriteStationIds() { return str("FavoriteStationIds"); }
    public static void setFavoriteStationIds(String ids) { put("FavoriteStationIds", ids); }
    public static int getLastOpenSectionId() { return prefs().getInt("LastOpenSectionId", 0); }
    public static void setLastOpenSectionId(int sectionId) { put("LastOpenSectionId", sectionId); }
    /** -1 = no publication chosen. */
    public static int getCurrentPubId() { return prefs().getInt("CurrentPubId", -1); }

    /** Forgets the publication and what belongs to it (before the app restarts on another publication). */
    public static void resetPubPrefs() {
        // One editor and one apply drop all six publication-bound keys together. Afterwards
        // getCurrentPubId returns -1 and Utils.getCurrentPubId falls back to the config's pub_id.
        // Sign-in, push, consent, audio and favourite-station keys stay.
        prefs().edit().remove("CurrentPubId").remove("TimelineLastUpdated").remove("LastOpenSectionId")
                .remove("AppStartAdTime").remove("TimelineSectionIds").remove("MyHomeSectionIds").apply();
    }
}
