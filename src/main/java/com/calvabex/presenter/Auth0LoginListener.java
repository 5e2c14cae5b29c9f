package com.calvabex.presenter;

/** Result of an Auth0 sign-in or credentials check. */
public interface Auth0LoginListener {
    /** The signed-in user's credentials. */
    default void onLoginSuccess(String accessToken, String userId, String userName, String email) {
    }

    void onLoginFailure();
}
