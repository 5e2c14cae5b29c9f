/*
 * Reports whether a user is logged in, and opens the login flow chosen by the configured login
 * type. isLoggedIn counts any of three stored flags as logged in. showLoginPage compares the type
 * case-insensitively. "piano" runs the app's browser login and "auth0" the app's Auth0 login, both
 * only when online. Any other value shows the login dialog when the activity is a
 * FragmentActivity.
 */
package com.calvabex.loginmanager;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.analytics.Blueconic;
import com.calvabex.fragments.LoginDialogFragment;
import com.calvabex.network.NetworkHelper;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.presenter.DefaultAuth0LoginListener;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;

/**
 * Login state and the login page matching the app config's login type.
 */
public class LoginManager {
    private static final String TAG = "LoginManager";

    public static boolean isLoggedIn() {
        return UserPrefs.isLoggedIn() || UserPrefs.getAuthorisation() || UserPrefs.isAuth0LoggedIn();
    }

    /** piano: browser login, auth0: Auth0 login (both only online), anything else: the login dialog. */
    public static void showLoginPage(Activity activity, boolean showMFPreferences) {
        // For a null or finishing activity, nothing is shown.
        if (activity == null || activity.isFinishing())
            return;
        String loginType = AppConfig.getLoginType();
        if (!TextUtils.isEmpty(loginType) && loginType.equalsIgnoreCase("piano")) {
            // Offline, the piano and auth0 flows return without showing anything.
            if (!NetworkHelper.isNetworkConnected(activity, true))
                return;
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) activity.getApplication()).doBrowserLogin(activity, null, new BrowserLoginListener() {
                @Override
                public void onLoginSuccess() {
                    // A successful browser login is reported to Blueconic; a failure is only
                    // logged.
                    Blueconic.onLoginSuccess(activity);
                }

                @Override
                public void onLoginFailure() {
                    Log.d(TAG, "browser login failed");
                }
            });
        } else if (!TextUtils.isEmpty(loginType) && loginType.equalsIgnoreCase("auth0")) {
            if (!NetworkHelper.isNetworkConnected(activity, true))
                return;
            MFFragmentActivity.leaveCalled = true;
            ((MFApp) activity.getApplication()).doAuth0Login(activity, new DefaultAuth0LoginListener(), UserPrefs.isAuth0LoggedIn());
        } else if (activity instanceof FragmentActivity) {
            FragmentManager fm = ((FragmentActivity) activity).getSupportFragmentManager();
            // Skipped when the dialog is already present or state is saved, since a fragment
            // transaction committed after state is saved throws.
            if (fm.findFragmentByTag("LOGIN_DIALOG_FRAGMENT") == null && !fm.isStateSaved())
                new LoginDialogFragment().show(fm, "LOGIN_DIALOG_FRAGMENT");
        } else {
            // Only logged when the activity cannot host the dialog.
            Log.d(TAG, "no login page for " + activity.getClass().getSimpleName());
        }
    }
}
