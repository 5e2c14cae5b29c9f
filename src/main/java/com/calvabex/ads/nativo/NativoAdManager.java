package com.calvabex.ads.nativo;

import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;

/**
 * Native-ad SDK set-up: once per process and only when native ads are configured.
 */
public class NativoAdManager {
    private static final String TAG = "NativoAdManager";
    private static boolean initialized = false;

    public static synchronized void init() {
        if (initialized)
            return;
        String nativeAds = AppConfig.getNativeAds();
        if (TextUtils.isEmpty(nativeAds)) {
            Log.d(TAG, "no native ads configured");
            return;
        }
        initialized = true;
        // Stand-in for the Nativo SDK (not served): its initialisation is written to the log.
        Log.d(TAG, "init native ad SDK for " + MFApp.getContext().getPackageName());
    }

    public static synchronized boolean isInitialized() {
        return initialized;
    }
}
