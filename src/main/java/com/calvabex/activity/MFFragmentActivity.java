/*
 * Base activity that ties screen lifecycle events to analytics, foreground ads, an alarm broadcast
 * and a custom-tabs link helper. A static count of visible activities, raised in onStart and
 * lowered in onStop through setVisible, tells when the last screen leaves view. Every in-app
 * navigation method sets leaveCalled, so onStop can tell leaving by navigation from leaving by
 * other means. That second case sets isHomeButtonPressed, which the next onResume uses to show a
 * foreground ad. Subclasses must call initChromeTabs before the link helpers do anything.
 */
package com.calvabex.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvabex.ads.ForegroundAd;
import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.exoplayer.VideoPlayerActivity;
import com.calvabex.fragments.AlarmBottomDialog;
import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AlarmReceiver;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.ChromeCustomTabsHelper;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.Utils;

import java.util.List;

public class MFFragmentActivity extends FragmentActivity {
    /**
     * Static, so the flag carries over from the activity that stopped to whichever activity
     * resumes next.
     */
    private static boolean isHomeButtonPressed = false;
    /**
     * Set by startActivity, startActivityForResult, finish and onBackPressed; onStop reads it,
     * then clears it for the next stop.
     */
    public static boolean leaveCalled = false;
    /**
     * Shared by all instances of this class and its subclasses; one activity visible after another
     * starts and the first stops gives 1 + 1 - 1 = 1.
     */
    private static int mVisibleActivityCount = 0;
    protected boolean isSettingsPageOpen = false;
    private ChromeCustomTabsHelper customTabsHelper = null;
    private BroadcastReceiver bottomSheetReceiver = null;
    /**
     * Tracks registration so onPause only unregisters a receiver that is registered; unregistering
     * one that is not throws IllegalArgumentException.
     */
    private boolean bottomSheetReceiverRegistered = false;

    public static int getVisibilityCount() {
        Log.d("MF", "getVisibilityCount() = " + mVisibleActivityCount);
        return mVisibleActivityCount;
    }

    /**
     * Removes the fragment only while it is visible; commitNow applies the removal at once, and
     * any exception, such as one after state is saved, is logged and swallowed.
     */
    public static void removeFragment(FragmentManager fm, String TAG) {
        Fragment fragment = fm.findFragmentByTag(TAG);
        if (fragment != null && fragment.isVisible()) {
            try {
                fm.beginTransaction().remove(fragment).commitNow();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    protected void initChromeTabs() {
        this.customTabsHelper = new ChromeCustomTabsHelper(this);
    }

    /**
     * Returns false without opening anything when the link belongs to the publisher's site or
     * initChromeTabs was never called; otherwise returns the helper's result.
     */
    public boolean launchWebContent(String url, String title, String imageUrl) {
        boolean isLinkInPublisherDomain = false;
        if (getResources().getBoolean(R.bool.enableAppDeepLinks)) {
            String websiteBaseUrl = AppConfig.getPublisherWebsite();
            if (websiteBaseUrl != null && websiteBaseUrl.length() > 0) {
                try {
                    String publisherHost = Uri.parse(websiteBaseUrl).getHost();
                    String linkHost;
                    // Hosts match on equality or on either containing the other, so a subdomain of
                    // the publisher host, or a shorter host inside it, also counts as in-domain.
                    if (!TextUtils.isEmpty(publisherHost) && !TextUtils.isEmpty(linkHost = Uri.parse(url).getHost()) && (publisherHost.equals(linkHost) || publisherHost.contains(linkHost) || linkHost.contains(publisherHost))) {
                        isLinkInPublisherDomain = true;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        if (!isLinkInPublisherDomain && this.customTabsHelper != null) {
            return this.customTabsHelper.launchUrl(this, url, title, imageUrl);
        }
        return false;
    }

    /**
     * Commits after each single URL, while addFutureUrls below adds a list without committing.
     */
    protected void addFutureUrl(String url) {
        if (this.customTabsHelper != null) {
            this.customTabsHelper.addFutureUrl(url);
            this.customTabsHelper.commit();
        }
    }

    protected void addFutureUrls(List<String> urls) {
        // A null or empty list, or no helper, makes this a no-op.
        if (urls != null && urls.size() > 0 && this.customTabsHelper != null) {
            this.customTabsHelper.addFutureUrls(urls);
        }
    }

    protected void setPortraitOnlyOnPhone() {
        if (MFApp.isPhone()) {
            try {
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Utils.log(getClass().getSimpleName() + "::onCreate()");
        // Runs on every screen creation, before the window flags below are set.
        Blueconic.init(this);
        if (UIUtils.isKindleFire()) {
            // The feature must be requested before any content is set.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
            // Must come before any content is set.
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        getWindow().setStatusBarColor(Color.BLACK);
        if (getResources().getBoolean(R.bool.enableAlarm)) {
            // Created only when alarms are enabled; onResume and onPause register and unregister
            // it.
            this.bottomSheetReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {
                    // Each broadcast shows a new bottom sheet under the tag "bottomSheet" on this
                    // activity's fragment manager.
                    new AlarmBottomDialog().show(MFFragmentActivity.this.getSupportFragmentManager(), "bottomSheet");
                }
            };
        }
    }

    @Override
    protected void onDestroy() {
        // Disconnects the helper before super.onDestroy while the activity is still a valid
        // context.
        if (this.customTabsHelper != null) {
            this.customTabsHelper.disconnect(this);
        }
        super.onDestroy();
        Utils.log(getClass().getSimpleName() + "::onDestroy()");
    }

    @Override
    protected void onPause() {
        super.onPause();
        Utils.log(getClass().getSimpleName() + "::onPause()");
        AnalyticsManager.pauseTracking(this);
        if (getResources().getBoolean(R.bool.enableAlarm) && this.bottomSheetReceiver != null && this.bottomSheetReceiverRegistered) {
            // Uses the application context because the receiver was registered on that same
            // context in onResume.
            MFApp.getContext().unregisterReceiver(this.bottomSheetReceiver);
            this.bottomSheetReceiverRegistered = false;
        }
    }

    @Override
    protected void onResume() {
        // Registers only when the app is foregrounded, and stops any alarm playback first.
        if (getResources().getBoolean(R.bool.enableAlarm) && this.bottomSheetReceiver != null && MFApp.isAppForegrounded()) {
            new AlarmReceiver().stopPlayback(this);
            MFApp.getContext().registerReceiver(this.bottomSheetReceiver, new IntentFilter("show_bottom_sheet"));
            this.bottomSheetReceiverRegistered = true;
            Log.d("AlarmReceiverDebug", "AlarmForeground");
        }
        // While the settings page is open, ad setup, page-view logging and the home-press check
        // are all skipped.
        if (!this.isSettingsPageOpen) {
            ForegroundAd.getInstance(this).initForegroundAd(this);
            Utils.log(getClass().getSimpleName() + "::onResume()");
            Analytics.logPageView((String) getTitle());
            try {
                LiveTVSection.getInstance().setHomeButtonPressed(isHomeButtonPressed);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Example: the user leaves with Home, so onStop sets the flag; on return it is cleared
            // here and one foreground ad is shown. The video player keeps the flag set.
            if (isHomeButtonPressed && !(this instanceof VideoPlayerActivity)) {
                isHomeButtonPressed = false;
                ForegroundAd.getInstance(this).showForegroundAd(this, false);
            } else {
                Log.d("Foreground Ad", "Home is not pressed.");
            }
        }
        if (!(this instanceof VideoPlayerActivity)) {
            Blueconic.LogPageView(this, getClass().getSimpleName());
        }
        // super.onResume runs only after the receiver, ad and logging steps above.
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
        Utils.log(getClass().getSimpleName() + "::onStart()");
        // Raises the shared visible count; onStop lowers it.
        setVisible(true);
        Analytics.startTracking(this);
        MFApp.getInstance().setCurrentForegroundActivity(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Without any navigation call since the last stop, leaving counts as a home press, except
        // for the splash screen.
        if (!leaveCalled && !(this instanceof SplashScreenActivity)) {
            isHomeButtonPressed = true;
            Log.d("Foreground Ad", "Home is pressed.");
        }
        leaveCalled = false;
        Utils.log(getClass().getSimpleName() + "::onStop()");
        setVisible(false);
        Analytics.stopTracking(this);
        // The count was just lowered by setVisible(false), so zero means no activity of this class
        // is still visible.
        if (getVisibilityCount() == 0) {
            AnalyticsManager.stopTracking(this);
        }
        // Clears the foreground activity only if it is still this one, so a newer activity that
        // already set itself in onStart is kept.
        if (MFApp.getInstance().isCurrentForegroundActivity(this)) {
            MFApp.getInstance().setCurrentForegroundActivity(null);
        }
    }

    @Override
    public void startActivityForResult(Intent intent, int requestCode) {
        // Marks leaving as in-app navigation so the following onStop does not count a home press.
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true startActivityForResult.");
        super.startActivityForResult(intent, requestCode);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            // Each true raises and each false lowers the static count; calls must stay paired or
            // the count drifts.
            mVisibleActivityCount++;
        } else {
            mVisibleActivityCount--;
        }
    }

    @Override
    public void startActivity(Intent intent) {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true startActivity.");
        super.startActivity(intent);
    }

    @Override
    public void finish() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true finish.");
        super.finish();
    }

    @Override
    public void onBackPressed() {
        isHomeButtonPressed = false;
        leaveCalled = true;
        Log.d("Foreground Ad", "Leave called true onBackPressed.");
        // Section fronts that ask to close the app finish here before the default back handling
        // runs.
        if ((this instanceof SectionFrontActivity) && ((SectionFrontActivity) this).shouldFinishAppOnBackPress()) {
            finish();
        }
        super.onBackPressed();
    }

    public void showToast(final String toastMessage) {
        // Off the main thread the call re-posts itself to the UI thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            runOnUiThread(new Runnable() {
                public void run() {
                    MFFragmentActivity.this.showToast(toastMessage);
                }
            });
            return;
        }
        Toast.makeText(this, toastMessage, Toast.LENGTH_LONG).show();
    }

    public void showToastOnUiThread(final String toastMessage) {
        // Always goes through runOnUiThread, which runs at once if already on the UI thread.
        runOnUiThread(new Runnable() {
            public void run() {
                Toast.makeText(MFFragmentActivity.this, toastMessage, Toast.LENGTH_LONG).show();
            }
        });
    }

    @Override
    public void onUserInteraction() {
        super.onUserInteraction();
        // Passes every touch or key interaction to the analytics manager after the default
        // handling.
        AnalyticsManager.onUserInteraction();
    }
}
