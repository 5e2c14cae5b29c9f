/*
 * Checks that LoginSupportActivity opens the login URL as a started activity and reports back
 * through the static BrowserLoginApplication.loginResponseListener. A redirect carrying tokens
 * gives onLoginSuccess. An error redirect, or a return to the screen with no redirect, gives
 * onLoginFailure. The screen finishes after the success and after the plain return.
 */
package com.dorvanix.browserloginlib;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class LoginSupportActivityTest {
    /**
     * Collects what the listener hears, so each case compares a single string.
     */
    private final StringBuilder heard = new StringBuilder();

    private ActivityController<LoginSupportActivity> openLoginTab() {
        // The listener is a static field, so every opening installs a fresh one that writes into
        // this test's heard.
        BrowserLoginApplication.loginResponseListener = new BrowserLoginApplication.LoginResponseListener() {
            public void onLoginSuccess(String access, String refresh, String user, String id) {
                heard.append(access + "|" + refresh + "|" + user + "|" + id);
            }

            public void onLoginFailure() {
                heard.append("cancelled");
            }
        };
        String url = "https://login.example/authorize";
        ActivityController<LoginSupportActivity> login = Robolectric.buildActivity(LoginSupportActivity.class,
                new Intent().putExtra("url", url).putExtra("colorScheme", 0xFF112233)).setup();
        assertEquals(url, shadowOf(login.get()).getNextStartedActivity().getDataString());
        // Pausing and stopping mimic the browser tab coming to the front; the redirect or the
        // return comes afterwards.
        return login.pause().stop();
    }

    @Test
    public void redirectHandsTheTokensOn() {
        ActivityController<LoginSupportActivity> login = openLoginTab();
        // The user value is the URL-encoded {}, and it reaches the listener decoded.
        login.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://login?access_token=a1&refresh_token=r1&user=%7B%7D&id=7")));
        assertEquals("a1|r1|{}|7", heard.toString());
        assertTrue(login.get().isFinishing());

        // Cleared so that only the second round's output is compared.
        heard.setLength(0);
        openLoginTab().newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("app://login?error=access_denied")));
        assertEquals("cancelled", heard.toString());
    }

    @Test
    public void returnWithoutRedirectIsCancelled() {
        ActivityController<LoginSupportActivity> login = openLoginTab();
        login.restart().resume();
        assertEquals("cancelled", heard.toString());
        assertTrue(login.get().isFinishing());
    }
}
