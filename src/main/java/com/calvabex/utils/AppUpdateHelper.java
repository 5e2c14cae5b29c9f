/*
 * Checks the Play Store for a newer build and starts the update flow the app config asks for.
 * checkForUpdate runs at most once per 24 hours, because it stores a timestamp in UserPrefs before
 * asking the store for update info. When an update is available and allowed, it starts the update
 * flow on the activity. For a flexible update whose host implements InstallStateUpdatedListener, a
 * self-removing listener is registered first, so the host hears the download states.
 * checkIfAppUpdateIsPending is meant for the host's resume: it offers the restart snackbar or
 * re-enters an immediate flow. Every instance shares one static manager.
 */
package com.calvabex.utils;

import android.app.Activity;
import android.content.Context;
import android.content.IntentSender;
import android.util.Log;
import android.view.View;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.appupdate.AppUpdateOptions;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;

/**
 * Play in-app updates. The config's "app_update_type" picks "immediate" (request code 106) or
 * flexible (105, the default); the store is asked at most once a day. Results go to the host's
 * onActivityResult, and a host implementing InstallStateUpdatedListener hears the flexible
 * download's progress.
 */
public class AppUpdateHelper {

    private static final String TAG = "AppUpdateHelper";
    public static final int REQUEST_CODE_FLEXIBLE = 105;
    public static final int REQUEST_CODE_IMMEDIATE = 106;
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long CHECK_INTERVAL_MS = 24L * 60 * 60 * 1000;

    /**
     * Static, so every helper instance and every activity uses the same manager once it is set by
     * the constructor or created lazily.
     */
    private static AppUpdateManager sharedManager;

    public AppUpdateHelper() {
    }

    /**
     * Hands in the manager all helpers use from now on (e.g. Play Core's FakeAppUpdateManager);
     * null goes back to the store's manager.
     */
    public AppUpdateHelper(AppUpdateManager manager) {
        // Replaces the manager for every helper, including ones created earlier, because the field
        // is static.
        sharedManager = manager;
    }

    private static synchronized AppUpdateManager getManager(Context context) {
        // Built from the application context, so the shared manager does not keep the first
        // calling activity alive.
        if (sharedManager == null)
            sharedManager = AppUpdateManagerFactory.create(context.getApplicationContext());
        return sharedManager;
    }

    public static int getUpdateType() {
        // The constant is compared against the value, so a missing key (null) or any other text
        // gives FLEXIBLE, while "Immediate" in any letter case gives IMMEDIATE.
        return "immediate".equalsIgnoreCase(AppConfig.getValue("app_update_type")) ? AppUpdateType.IMMEDIATE : AppUpdateType.FLEXIBLE;
    }

    public void checkForUpdate(final Activity activity) {
        long now = System.currentTimeMillis();
        // For example, with a last check at 10:00 and now at 09:00 the next day, 23 hours is less
        // than the interval, so the check is skipped.
        if (now - UserPrefs.getAppUpdateCheckedDate() < CHECK_INTERVAL_MS) {
            Log.d(TAG, "update already checked today");
            return;
        }
        // Stored before the store answers, so a failed query or one with no update still uses up
        // the day's check.
        UserPrefs.setAppUpdateCheckedDate(now);

        final int type = getUpdateType();
        final AppUpdateManager manager = getManager(activity);
        manager.getAppUpdateInfo().addOnSuccessListener(info -> {
            // The query is asynchronous, so the activity may have finished meanwhile; an update
            // type the store does not allow for this update is also dropped.
            if (activity.isFinishing() || info.updateAvailability() != UpdateAvailability.UPDATE_AVAILABLE
                    || !info.isUpdateTypeAllowed(type))
                return;
            // Registered before the flow starts, so the download's first states already reach the
            // host.
            if (type == AppUpdateType.FLEXIBLE && activity instanceof InstallStateUpdatedListener)
                listenUntilDone(manager, (InstallStateUpdatedListener) activity);
            startUpdateFlow(manager, info, activity, type);
        }).addOnFailureListener(e -> Log.w(TAG, "update check failed: " + e.getMessage()));
    }

    /** On resume: offers to install a downloaded update, or resumes a mandatory one in progress. */
    public void checkIfAppUpdateIsPending(final Activity activity, final View snackbarParent) {
        getManager(activity).getAppUpdateInfo().addOnSuccessListener(info -> {
            if (activity.isFinishing())
                return;
            // A finished download is checked first and is offered whatever update type the config
            // now names.
            if (info.installStatus() == InstallStatus.DOWNLOADED)
                popupSnackbarForCompleteUpdate(activity, snackbarParent);
            else if (info.updateAvailability() == UpdateAvailability.DEVELOPER_TRIGGERED_UPDATE_IN_PROGRESS
                    && getUpdateType() == AppUpdateType.IMMEDIATE)
                startUpdateFlow(getManager(activity), info, activity, AppUpdateType.IMMEDIATE);
        }).addOnFailureListener(e -> Log.w(TAG, "pending update check failed: " + e.getMessage()));
    }

    public void popupSnackbarForCompleteUpdate(final Activity activity, View snackbarParent) {
        // LENGTH_INDEFINITE keeps the bar shown until the user acts or dismisses it;
        // completeUpdate installs the download and restarts the app.
        Snackbar.make(snackbarParent, "An update has just been downloaded.", Snackbar.LENGTH_INDEFINITE)
                .setAction("RESTART", v -> getManager(activity).completeUpdate())
                .show();
    }

    private static void startUpdateFlow(AppUpdateManager manager, AppUpdateInfo info, Activity activity, int type) {
        try {
            // The request code tells the host's onActivityResult which kind of flow returned.
            manager.startUpdateFlowForResult(info, activity, AppUpdateOptions.defaultOptions(type),
                    type == AppUpdateType.IMMEDIATE ? REQUEST_CODE_IMMEDIATE : REQUEST_CODE_FLEXIBLE);
        } catch (IntentSender.SendIntentException e) {
            // The failure is only logged, and the daily timestamp is already set, so no new
            // attempt is made until the interval passes.
            Log.w(TAG, "update flow failed", e);
        }
    }

    /**
     * The wrapper forwards every state, including pending and downloading progress, to the host,
     * and unregisters itself at the first terminal status so the manager stops holding the host.
     */
    private static void listenUntilDone(final AppUpdateManager manager, final InstallStateUpdatedListener host) {
        manager.registerListener(new InstallStateUpdatedListener() {
            @Override
            public void onStateUpdate(InstallState state) {
                host.onStateUpdate(state);
                int status = state.installStatus();
                if (status == InstallStatus.DOWNLOADED || status == InstallStatus.INSTALLED
                        || status == InstallStatus.FAILED || status == InstallStatus.CANCELED)
                    manager.unregisterListener(this);
            }
        });
    }
}
