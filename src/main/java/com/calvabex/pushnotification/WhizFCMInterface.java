/*
 * Uses two stores. Push on/off goes into UserPrefs as an integer taken from resources. Sound and
 * vibration are booleans in a separate private preferences file. Every setter writes with apply(),
 * so the value is updated in memory at once and written to disk later.
 */
package com.calvabex.pushnotification;

import android.content.Context;
import android.content.SharedPreferences;

import com.calvabex.mflib_common.R;
import com.calvabex.utils.UserPrefs;

/**
 * The user's push settings. Push on/off is the UserPrefs value PushMessageHandler reads; sound and
 * vibration are kept here.
 */
public class WhizFCMInterface {

    private static final String PREFS = "WhizFCMPrefs";
    private static final String KEY_SOUND = "soundEnabled";
    private static final String KEY_VIBRATION = "vibrationEnabled";

    public static void setPushEnabled(Context context, boolean enabled) {
        // The stored value is one of two resource integers, not a boolean, so readers must compare
        // against those same resources.
        UserPrefs.setWhizPushEnabled(context.getResources().getInteger(enabled ? R.integer.pushEnabled : R.integer.pushDisabled));
    }

    public static void setSoundEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_SOUND, enabled).apply();
    }

    public static boolean isSoundEnabled(Context context) {
        // Sound counts as on until the user turns it off.
        return prefs(context).getBoolean(KEY_SOUND, true);
    }

    public static void setVibrationEnabled(Context context, boolean enabled) {
        prefs(context).edit().putBoolean(KEY_VIBRATION, enabled).apply();
    }

    private static SharedPreferences prefs(Context context) {
        // The application context makes the file independent of whichever component calls.
        return context.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }
}
