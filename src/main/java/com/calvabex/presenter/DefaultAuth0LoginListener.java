/*
 * Turns sign-in callbacks into stored preferences. Success writes the logged-in flag before the
 * four credential strings, and failure writes nothing.
 */
package com.calvabex.presenter;

import android.util.Log;

import com.calvabex.utils.UserPrefs;

/** Stores the signed-in Auth0 user in UserPrefs; a failed sign-in keeps the stored state. */
public class DefaultAuth0LoginListener implements Auth0LoginListener {

    @Override
    public void onLoginSuccess(String accessToken, String userId, String userName, String email) {
        UserPrefs.setAuth0LoggedInStatus(true);
        // Null credentials are stored as empty strings, so every saved credential is a non-null
        // string.
        UserPrefs.setAuth0AccessToken(accessToken == null ? "" : accessToken);
        UserPrefs.setAuth0UserID(userId == null ? "" : userId);
        UserPrefs.setAuth0UserName(userName == null ? "" : userName);
        UserPrefs.setAuth0UserEmailID(email == null ? "" : email);
    }

    @Override
    public void onLoginFailure() {
        Log.d("Auth0Login", "login failed or cancelled");
    }
}
