package com.calvabex.ads;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

import org.json.JSONObject;

/**
 * The app-start and return-to-foreground interstitials. An ad is due when interstitials are
 * configured, and: at app start while the app-start flag is set; on return to the foreground
 * when the app-start ad is no longer pending and the configured minutes have passed since the
 * last interstitial (UserPrefs app-start ad time; 0 = never shown).
 */
public class ForegroundAd {
    private static final String TAG = "ForegroundAd";
    private static ForegroundAd instance;
    private String requestedAdUnit = null;

    private ForegroundAd() {
    }

    public static synchronized ForegroundAd getInstance(Activity activity) {
        if (instance == null)
            instance = new ForegroundAd();
        return instance;
    }

    /**
     * Requests the interstitial for the configured ad unit, so it can be ready when due.
     */
    public void initForegroundAd(Activity activity) {
        String adUnit = getAdUnit();
        if (TextUtils.isEmpty(adUnit) || adUnit.equals(requestedAdUnit))
            return;
        requestedAdUnit = adUnit;
        // Stand-in for the ad SDK (not served): the request is written to the log and nothing loads.
        Log.d(TAG, "request interstitial " + adUnit);
    }

    public void showForegroundAd(Activity activity, boolean isAppStartAd) {
        long now = System.currentTimeMillis();
        if (activity == null || activity.isFinishing() || !isAdDue(isAppStartAd, now))
            return;
        if (showInterstitial(activity, getAdUnit()) && !isAppStartAd)
            UserPrefs.setAppStartAdTime(now);
    }

    public boolean isAdDue(boolean isAppStartAd, long now) {
        if (TextUtils.isEmpty(AppConfig.getInterstitialAds()))
            return false;
        if (isAppStartAd)
            return MFApp.getAppStartAdFlag();
        if (MFApp.getAppStartAdFlag())
            return false;
        long last = UserPrefs.getAppStartAdTime();
        return last == 0 || now - last > getFrequencyMinutes() * 60 * 1000L;
    }

    /**
     * Minutes between interstitials: the config's "app_foreground_freq", else the foreground time
     * limit.
     */
    public static int getFrequencyMinutes() {
        try {
            String frequency = new JSONObject(AppConfig.getInterstitialAds()).optString("app_foreground_freq");
            if (!TextUtils.isEmpty(frequency))
                return Integer.parseInt(frequency);
        } catch (Exception e) {
            // no or bad interstitial config: the fallback below
        }
        return AppConfig.getForegroundTimeLimit();
    }

    private static String getAdUnit() {
        try {
            return new JSONObject(AppConfig.getInterstitialAds()).optString("ad_unit");
        } catch (Exception e) {
            return null;
        }
    }

    private boolean showInterstitial(Activity activity, String adUnit) {
        // Stand-in for the ad SDK (not served): no ad is shown, the call is written to the log.
        Log.d(TAG, "show interstitial " + adUnit + " on " + activity.getClass().getSimpleName() + ": no ad");
        return false;
    }
}
