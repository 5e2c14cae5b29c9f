package com.calvabex.utils;

import android.app.Activity;
import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.google.firebase.FirebaseApp;
import com.mparticle.MParticle;
import com.mparticle.MParticleOptions;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.WebkitActivity;
import com.calvabex.mParticleLib.MParticleStarter;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.Auth0LoginListener;
import com.calvabex.presenter.BrowserLoginListener;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.ref.WeakReference;

/**
 * The application: app-wide context, foreground tracking, the default activity's state, the start
 * of the served SDKs and the sign-in, geofence and weather-SDK entry points.
 */
public class MFApp extends Application implements Application.ActivityLifecycleCallbacks {
    private static final String TAG = "MFApp";
    private static MFApp sInstance;
    private static int sStartedActivities = 0;
    private static int sDefaultActivities = 0;
    private static volatile boolean sDefaultActivityResumed = false;
    private static boolean sAppStartAdFlag = true;

    public BrowserLoginListener browserLoginListener = null;
    private WeakReference<Activity> currentForegroundActivity = new WeakReference<>(null);
    private String geofenceUrl = null;
    private boolean baronSdkStarted = false;

    @Override
    public void onCreate() {
        super.onCreate();
        sInstance = this;
        sStartedActivities = 0;
        sDefaultActivities = 0;
        sAppStartAdFlag = true;
        registerActivityLifecycleCallbacks(this);
        createNotificationChannels();
        try {
            // Firebase (messaging, crashlytics) reads its options from the app's resources.
            FirebaseApp.initializeApp(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
        startMParticle();
    }

    public static Context getContext() {
        return sInstance == null ? null : sInstance.getApplicationContext();
    }

    public static MFApp getInstance() {
        return sInstance;
    }

    public static boolean isPhone() {
        return getContext().getResources().getConfiguration().smallestScreenWidthDp < 600;
    }

    public static boolean isOnline() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
            return info != null && info.isConnected();
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Starts mParticle when the app config carries its key and secret; the config arrives from the
     * server, so the splash screen calls this again after loading it. Later calls do nothing.
     */
    public void startMParticle() {
        String key = AppConfig.getValue("mparticle_key");
        String secret = AppConfig.getValue("mparticle_secret");
        if (TextUtils.isEmpty(key) || TextUtils.isEmpty(secret))
            return;
        try {
            if (MParticle.getInstance() == null)
                MParticle.start(MParticleOptions.builder(this).credentials(key, secret).build());
            MParticleStarter.initialize();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void createNotificationChannels() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
            return;
        NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (nm == null)
            return;
        NotificationChannel dnd = new NotificationChannel(getString(R.string.notificationChannelDND),
                getString(R.string.core_channel_silent), NotificationManager.IMPORTANCE_LOW);
        dnd.setSound(null, null);
        dnd.enableVibration(false);
        nm.createNotificationChannel(dnd);

        nm.createNotificationChannel(new NotificationChannel(getString(R.string.notificationChannelName),
                getString(R.string.core_channel_default), NotificationManager.IMPORTANCE_HIGH));

        NotificationChannel custom = new NotificationChannel(getString(R.string.notifCustomSoundChannelId),
                getString(R.string.core_channel_custom_sound), NotificationManager.IMPORTANCE_HIGH);
        int soundId = getResources().getIdentifier("notification_sound", "raw", getPackageName());
        if (getResources().getBoolean(R.bool.customNotificationSound) && soundId != 0) {
            custom.setSound(Uri.parse("android.resource://" + getPackageName() + "/" + soundId),
                    new AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION).build());
        }
        nm.createNotificationChannel(custom);
    }

    // ---- foreground tracking ----

    public static boolean isAppForegrounded() {
        return sStartedActivities > 0;
    }

    public void setCurrentForegroundActivity(Activity activity) {
        currentForegroundActivity = new WeakReference<>(activity);
    }

    public boolean isCurrentForegroundActivity(Activity activity) {
        return activity != null && currentForegroundActivity.get() == activity;
    }

    @Override
    public void onActivityStarted(Activity activity) {
        sStartedActivities++;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        if (sStartedActivities > 0)
            sStartedActivities--;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    // ---- the default activity (SectionFrontActivity) ----

    public static void onCreateDefaultActivity() {
        sDefaultActivities++;
        Utils.log("MFApp::onCreateDefaultActivity() " + sDefaultActivities);
    }

    public static void onResumeDefaultActivity() {
        sDefaultActivityResumed = true;
    }

    public static void onPauseDefaultActivity() {
        sDefaultActivityResumed = false;
    }

    public static void onDestroyDefaultActivity() {
        if (sDefaultActivities > 0)
            sDefaultActivities--;
        Utils.log("MFApp::onDestroyDefaultActivity() " + sDefaultActivities);
    }

    /**
     * True while a section front exists (created and not yet destroyed).
     */
    public static boolean isDefaultActivityRunning() {
        return sDefaultActivities > 0;
    }

    public static boolean isDefaultActivityResumed() {
        return sDefaultActivityResumed;
    }

    // ---- app-start ad ----

    public static boolean getAppStartAdFlag() {
        return sAppStartAdFlag;
    }

    public static void setAppStartAdFlag(boolean flag) {
        sAppStartAdFlag = flag;
    }

    /**
     * App-defined extra sections from the config's "custom_sections" array ({"label", "url"});
     * null when there are none. SectionHandler gives them their type and ids.
     */
    public static SectionHandler.NewsSection[] createSections() {
        String json = AppConfig.getValue("custom_sections");
        if (TextUtils.isEmpty(json))
            return null;
        try {
            JSONArray array = new JSONArray(json);
            if (array.length() == 0)
                return null;
            SectionHandler.NewsSection[] sections = new SectionHandler.NewsSection[array.length()];
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                SectionHandler.NewsSection section = new SectionHandler.NewsSection();
                section.mLabel = obj.optString("label");
                section.mUrl = obj.optString("url");
                sections[i] = section;
            }
            return sections;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // ---- sign-in ----

    /**
     * Opens the publisher's login page (loginUrl, or the config's "login_url") in WebkitActivity's
     * piano-login mode; its callback reports to browserLoginListener. Without a login page there is
     * no sign-in service and the login fails.
     */
    public void doBrowserLogin(Activity activity, String loginUrl, BrowserLoginListener listener) {
        browserLoginListener = listener;
        String url = !TextUtils.isEmpty(loginUrl) ? loginUrl : AppConfig.getValue("login_url");
        if (TextUtils.isEmpty(url)) {
            Log.d(TAG, "doBrowserLogin: no login page configured");
            postLoginFailure(listener);
            return;
        }
        Intent intent = new Intent(activity, WebkitActivity.class);
        intent.putExtra("WebKitUrl", url);
        intent.putExtra("IsPianoLogin", true);
        intent.putExtra("Title", "Login");
        activity.startActivity(intent);
    }

    public void doAuth0Login(Activity activity, Auth0LoginListener listener, boolean isLoggedIn) {
        // Stand-in for the Auth0 sign-in service (not served): the call is only logged, so no login
        // can succeed.
        Log.d(TAG, "Auth0 login (stand-in) from " + activity.getClass().getSimpleName() + ", loggedIn=" + isLoggedIn);
        postAuth0Failure(listener);
    }

    public void validateAuth0Credentials(Activity activity, Auth0LoginListener listener, boolean forceRefresh) {
        // Stand-in for the Auth0 credentials check (not served): stored credentials cannot be
        // confirmed, so validation fails and the caller logs the user out.
        Log.d(TAG, "Auth0 validate credentials (stand-in), forceRefresh=" + forceRefresh);
        postAuth0Failure(listener);
    }

    private static void postLoginFailure(BrowserLoginListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(listener::onLoginFailure);
    }

    private static void postAuth0Failure(Auth0LoginListener listener) {
        if (listener != null)
            new Handler(Looper.getMainLooper()).post(listener::onLoginFailure);
    }

    // ---- geofence and weather SDK ----

    /**
     * Starts geofencing with the URL of the publication's fences; "" stops it. The same URL twice
     * starts it once.
     */
    public void initGeofence(String url) {
        if (TextUtils.isEmpty(url)) {
            if (geofenceUrl != null)
                Log.d(TAG, "geofence stop (stand-in)");
            geofenceUrl = null;
            return;
        }
        if (url.equals(geofenceUrl))
            return;
        geofenceUrl = url;
        // Stand-in for the geofence location service (not served): the start is only logged.
        Log.d(TAG, "geofence start (stand-in): " + url);
    }

    public String getGeofenceUrl() {
        return geofenceUrl;
    }

    public void baronSdkBeginStartup(SectionFrontActivity activity) {
        if (baronSdkStarted)
            return;
        baronSdkStarted = true;
        // Stand-in for the weather SDK (not served): its startup is only logged.
        Log.d(TAG, "weather SDK startup (stand-in) from " + activity.getClass().getSimpleName());
    }

    public void baronSdkOnRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (!baronSdkStarted)
            return;
        // Stand-in for the weather SDK (not served): the permission result is only logged.
        Log.d(TAG, "weather SDK permission result (stand-in): " + requestCode + " "
                + (permissions.length > 0 ? permissions[0] : "") + " granted=" + (grantResults.length > 0 && grantResults[0] == 0));
    }
}
