package com.calvabex.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

/**
 * The metered paywall. App config keys: "paymeter_free_items" (free items per period; absent =
 * no paymeter, the login page is shown instead), "paymeter_show_after" (free items used before the
 * meter is shown, default 0 = always) and "paymeter_period_days" (default 30). The count of free
 * items used in the current period is kept in preferences.
 */
public class PaymeterModel {
    private static final String PREFS = "Paymeter";
    private static final String KEY_USED = "freeContentUsed";
    private static final String KEY_PERIOD_START = "periodStart";
    private static PaymeterModel instance = null;

    public static synchronized PaymeterModel getInstance() {
        if (instance == null)
            instance = new PaymeterModel();
        return instance;
    }

    private SharedPreferences prefs() {
        return MFApp.getContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private static int configInt(String key, int defaultValue) {
        try {
            String value = AppConfig.getValue(key);
            return TextUtils.isEmpty(value) ? defaultValue : Integer.parseInt(value.trim());
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public int getFreeContentLimit() {
        return configInt("paymeter_free_items", -1);
    }

    public boolean canUsePaymeter() {
        return getFreeContentLimit() >= 0;
    }

    public synchronized int getFreeContentUsedCount() {
        SharedPreferences prefs = prefs();
        long start = prefs.getLong(KEY_PERIOD_START, 0);
        long period = Math.max(1, configInt("paymeter_period_days", 30)) * 24L * 60 * 60 * 1000;
        long now = System.currentTimeMillis();
        if (start == 0 || now - start >= period) {
            prefs.edit().putLong(KEY_PERIOD_START, now).putInt(KEY_USED, 0).apply();
            return 0;
        }
        return prefs.getInt(KEY_USED, 0);
    }

    public int getFreeContentLeft() {
        return Math.max(0, getFreeContentLimit() - getFreeContentUsedCount());
    }

    public boolean canUseFreeContent() {
        return canUsePaymeter() && getFreeContentLeft() > 0;
    }

    /** Shown once free items run out, and before that once "paymeter_show_after" items are used. */
    public boolean shallShowPaymeter() {
        if (!canUsePaymeter())
            return false;
        return !canUseFreeContent() || getFreeContentUsedCount() >= configInt("paymeter_show_after", 0);
    }

    public synchronized void incrementFreeContentUsedCount() {
        int used = getFreeContentUsedCount();
        prefs().edit().putInt(KEY_USED, used + 1).apply();
    }
}
