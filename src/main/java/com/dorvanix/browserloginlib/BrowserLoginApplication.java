package com.dorvanix.browserloginlib;

/**
 * The browser sign-in library's app-wide state: the listener LoginSupportActivity reports the
 * result to. Whoever starts LoginSupportActivity (extras "url", "colorScheme") sets it first.
 */
public class BrowserLoginApplication {

    public interface LoginResponseListener {
        /** Tokens of the login redirect; userId is "" when absent, the others may be null. */
        void onLoginSuccess(String accessToken, String refreshToken, String userJson, String userId);

        /** Back pressed, or the tab closed without a redirect. */
        void onLoginFailure();
    }

    public static LoginResponseListener loginResponseListener;
}
