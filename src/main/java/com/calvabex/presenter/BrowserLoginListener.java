package com.calvabex.presenter;

/** Result of a browser (Piano) sign-in. Calls may arrive off the UI thread. */
public interface BrowserLoginListener {
    void onLoginSuccess();

    void onLoginFailure();
}
