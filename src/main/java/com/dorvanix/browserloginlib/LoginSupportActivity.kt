/*
 * Runs a browser login in a Custom Tab and reports the outcome to
 * BrowserLoginApplication.loginResponseListener. onCreate opens the tab from the starting intent,
 * and the login redirect comes back through onNewIntent, which reports success or failure and
 * finishes. Resuming while the tab is still marked open, or pressing back, reports failure
 * instead.
 */
package com.dorvanix.browserloginlib

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.util.Log

import androidx.appcompat.app.AppCompatActivity

class LoginSupportActivity : AppCompatActivity() {
    lateinit var browserLoginHandler: BrowserLoginHandler

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        browserLoginHandler = BrowserLoginHandler(this)

        // The !! throws if the starting intent has no "url" extra, while a missing "colorScheme"
        // falls back to 0.
        val url = intent.getStringExtra("url")!!
        val colorScheme = intent.getIntExtra("colorScheme", 0)
        browserLoginHandler.openInChromeCustomTabWithCallback(url, colorScheme)
    }

    override fun onResume() {
        super.onResume()
        // Coming back here while the tab was opened means no login redirect arrived; treat it as cancelled.
        if (browserLoginHandler.isTabOpened()) {
            onBackPressed()
        }
    }

    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        Log.d("Test", "Received login response.")
        val uri = intent?.data
        val accessToken = uri?.getQueryParameter("access_token")
        val refreshToken = uri?.getQueryParameter("refresh_token")
        val userJson = uri?.getQueryParameter("user")
        var userId = uri?.getQueryParameter("id")
        // A missing or empty id becomes an empty string, so the success callback never gets null
        // for it.
        if (TextUtils.isEmpty(userId)) {
            userId = ""
        }
        // A redirect without an access token (access denied, a provider error) is a failed login.
        if (TextUtils.isEmpty(accessToken)) {
            BrowserLoginApplication.loginResponseListener?.onLoginFailure()
        } else {
            // refreshToken and userJson are passed as found and may be null.
            BrowserLoginApplication.loginResponseListener?.onLoginSuccess(
                accessToken,
                refreshToken,
                userJson,
                userId
            )
        }
        finish()
    }

    override fun onBackPressed() {
        super.onBackPressed()
        BrowserLoginApplication.loginResponseListener?.onLoginFailure()
        finish()
    }
}
