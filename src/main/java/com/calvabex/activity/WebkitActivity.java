/*
 * Shows one web page in a WebView with back, forward, refresh and close controls, and connects
 * login, analytics, full-screen video, geolocation and file uploads to it. onCreate reads the
 * intent extras, sets the title and button colors, and logs a page view. It then calls
 * setupWebView, which installs a WebViewClient and the inner FullScreenWebChromeClient before
 * loading the start URL through loadDefaultUrl. The WebViewClient sends tel: and mailto: links to
 * other apps, catches the login callback URL to store tokens and run authorise on a background
 * thread, and hands pages containing "_login_activity_" to the application's browser login. Shared
 * fields carry state between callbacks: strLoginVarsJS is injected into pages of the opened site,
 * userSelectedFileURIs holds the page's pending file chooser until a result or a cancellation
 * answers it, and the geolocation callback waits for the permission result.
 */
package com.calvabex.activity;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.webkit.CookieManager;
import android.webkit.GeolocationPermissions;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.calvabex.analytics.Analytics;
import com.calvabex.analytics.AnalyticsManager;
import com.calvabex.analytics.Blueconic;
import com.calvabex.analytics.FBAnalytics;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.database.ProductsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.AppConfig;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * onClick dispatches on the clicked view's id, handling the close, previous, next and refresh
 * buttons.
 */
public class WebkitActivity extends MFFragmentActivity implements View.OnClickListener {

    /**
     * Passed to setResult: success only when authorise's response passes parseJson, failure for a
     * bad login callback, a failed authorisation request or a rejected response.
     */
    public static int RESULT_CODE_SUCCESS   = 1;
    public static int RESULT_CODE_FAILURE   = 0;

    private WebView             mWebView;
    private TextView            mTitleView ;
    private String              mTitle;
    private String              mUrl;
    private RelativeLayout      rootView;
    /**
     * Set when the activity was opened from a push notification or a deep link; finish() then
     * launches the section front before closing.
     */
    private boolean             isPushNotification = false;
    /**
     * Switches to a fixed user agent, appends the callback_url parameter to the start URL, enables
     * the login callback interception, and keeps the refresh button hidden whenever progress ends.
     */
    private boolean             isPianoLogin = false;
    private boolean             isFullScreen = false;
    /**
     * A javascript: URL that declares the login variables on the current page; it stays empty
     * until onResume or a browser login success builds it while the login type is "piano".
     */
    private String              strLoginVarsJS = "";
    /**
     * The page's pending file-input callback; each path that answers it sets it back to null so it
     * is answered at most once.
     */
    private ValueCallback<Uri[]> userSelectedFileURIs = null;
    /**
     * Content URI of the file the camera app writes into; it is returned to the page when request
     * 115 comes back with RESULT_OK.
     */
    private Uri newPhotoFilePathUri;

    private FullScreenWebChromeClient webChromeClient;

    /**
     * Kept only while the location permission request with code 203 is outstanding, so the result
     * handler can answer the page's prompt.
     */
    private GeolocationPermissions.Callback geolocationPermissionsCallback;
    private String locationPermissionOrigin;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setPortraitOnlyOnPhone();
        setContentView(R.layout.webkit);
        AnalyticsManager.initAnalytics(this);
        Intent intent = getIntent();
        isPianoLogin = intent.getBooleanExtra("IsPianoLogin", false);
        // Either extra counts as a push open; the title then comes from PushTitle and skips the
        // HTML stripping and the "null" check below.
        isPushNotification = intent.getBooleanExtra("PushNotification", false) || intent.getBooleanExtra("fromDeepLink", false);

        mUrl = intent.getStringExtra("WebKitUrl");
        // An empty URL is turned into null so that loadDefaultUrl shows its inline error page
        // instead of loading an empty address.
        if (mUrl == null || mUrl.length() == 0) {
            mUrl = null;
        }
        if (isPushNotification) {
            PushMessageHandler.logPushOpenedEvent(this, intent);
            mTitle = intent.getStringExtra("PushTitle");
        } else {
            mTitle = intent.getStringExtra("Title");
            // A literal "null" string counts as missing, so a Title extra of "null" gives an empty
            // title rather than the word null.
            if (mTitle != null && mTitle.length() > 0 && !mTitle.equalsIgnoreCase("null")) {
                mTitle = Utils.stripHTMLTags(mTitle);
            } else {
                mTitle = "";
            }
        }

        rootView = findViewById(R.id.root);

        mTitleView = findViewById(android.R.id.title) ;
        mTitleView.setText(mTitle);

        // The analytics section falls back to the title when the Section extra is missing or
        // empty.
        String section = intent.getStringExtra("Section");
        if (TextUtils.isEmpty(section)) {
            section = mTitle;
        }

        UIUtils.setAppColor(findViewById(android.R.id.progress));
        UIUtils.setAppColor(findViewById(R.id.refresh));
        UIUtils.setAppColor(findViewById(android.R.id.closeButton));

        // The subscriber status is 1 when logged in and 0 otherwise, and it is set before the page
        // view below is logged.
        AnalyticsManager.setUserSubscriberStatus(LoginManager.isLoggedIn() ? 1 : 0);

        AnalyticsManager.logPageView(this, mTitle, mUrl, section, "");
            // Runs after rootView is found, because the full-screen client adds and removes its
            // custom view on rootView.
            setupWebView(mUrl);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Only the stored intent is replaced; the extras are read in onCreate alone, so the page
        // already shown is not reloaded.
        Log.d("", "WebkitActivity::onNewIntent()");
        setIntent(intent);
    }

    /**
     * Each arrow gets the app color when the WebView can move in that direction, and a fixed color
     * filter otherwise; page start and page finish both refresh the arrows.
     */
    private void updateNavButtons() {
        ImageButton imageButton = findViewById(R.id.prev);
        if (mWebView.canGoBack()) {
            imageButton.setColorFilter(AppConfig.getAppColorScheme());
        } else {
            imageButton.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }

        imageButton = findViewById(R.id.next);
        if (mWebView.canGoForward()) {
            imageButton.setColorFilter(AppConfig.getAppColorScheme());
        } else {
            imageButton.setColorFilter(0xCC777777, PorterDuff.Mode.SRC_ATOP);
        }
    }

    /**
     * strUrl is captured by the login listener below, which later sets the authorization cookies
     * for this start URL.
     */
    private void setupWebView(final String strUrl) {
        mWebView = findViewById(R.id.webkit);
        mWebView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webChromeClient = new FullScreenWebChromeClient();

        mWebView.setWebChromeClient(webChromeClient);

        WebSettings settings = mWebView.getSettings();
        // Mixed-content compatibility mode lets a secure page load some insecure subresources
        // instead of blocking all of them.
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        settings.setSaveFormData(false);
        settings.setJavaScriptEnabled(true);
        settings.setSupportZoom(true);
        settings.setBuiltInZoomControls(true);
        settings.setLoadWithOverviewMode(true);
        settings.setUseWideViewPort(true);
        // A login page gets a fixed user agent string; any other page keeps the WebView's default
        // agent with " Whiz-App" appended.
        if(isPianoLogin){
            settings.setUserAgentString("Mozilla/5.0 (Linux; U; Android 5.0; en-us; Droid Build/ESD20) AppleWebKit/534.30 (KHTML, like Gecko) Version/4.0 Mobile Safari/534.30");
        }else{
            settings.setUserAgentString(settings.getUserAgentString() + " Whiz-App");
        }
        settings.setDomStorageEnabled(true);

        mWebView.setFocusable(true);
        mWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // Loading a javascript: URL runs it on the current page. This happens only for
                // login type "piano" and only on the host that was opened, and it is repeated when
                // the page finishes.
                if(AppConfig.getLoginType().equals("piano") && isOpenedSite(url))
                    view.loadUrl(strLoginVarsJS);
                updateNavButtons();
            }

            @Override
            public void onPageFinished(WebView webview, String url) {
                super.onPageFinished(webview, url);
                if(AppConfig.getLoginType().equals("piano") && isOpenedSite(url))
                    webview.loadUrl(strLoginVarsJS);
                updateNavButtons();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.d("MF", "Webkit error: " + error.getDescription());
                super.onReceivedError(view, request, error);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // tel: opens the dialer and reloads the page. Returning true keeps the WebView
                // from navigating to the tel: URL, and any failure to start the dialer is only
                // printed.
                String url = request.getUrl().toString();
                if(url.startsWith("tel:")){
                    try{
                        Intent dialer = new Intent(Intent.ACTION_DIAL , Uri.parse(url));
                        startActivity(dialer);
                        view.reload();
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                    return  true;
                }
                else if( url.startsWith("mailto:") ){
                    // mailto: links become an email intent built by Utils; a failure to start it
                    // is ignored, and true still stops the WebView from loading the link.
                    try {
                        Intent emailIntent = Utils.createEmailIntent(url);
                        startActivity(emailIntent);
                    }catch (Exception ex){

                    }
                    return true;
                }

                // The login callback is accepted only when both the access token and the refresh
                // token are non-empty. The user and uid values may be stored as empty strings,
                // because getQueryParameter returns "" when a key is absent.
                if(isPianoLogin && url.startsWith("app://www.login-callback.example")){
                    Uri uri = Uri.parse(url);
                    String access_token = getQueryParameter(uri,"access_token");
                    String refresh_token = getQueryParameter(uri,"refresh_token");
                    if( !TextUtils.isEmpty(access_token) && !TextUtils.isEmpty(refresh_token)){
                        UserPrefs.setAccessToken(access_token);
                        UserPrefs.setRefreshToken(refresh_token);
                        UserPrefs.setUser(getQueryParameter(uri,"user"));
                        UserPrefs.setPianoUid(getQueryParameter(uri,"uid"));
                        FBAnalytics.setLoggedInProperty(true);
                        // authorise finishes this activity from its thread once the server has
                        // answered, so the listener is told of success before the authorisation
                        // result is known.
                        authorise();
                        BrowserLoginListener listener = ((MFApp)getApplication()).browserLoginListener;
                        if(listener != null)
                            listener.onLoginSuccess();
                        return true;
                    }else{
                        setResult(RESULT_CODE_FAILURE);
                        BrowserLoginListener listener = ((MFApp)getApplication()).browserLoginListener;
                        if(listener != null)
                            listener.onLoginFailure();
                        finish();
                    }
                }
                // Hands the login to the application's browser login and blanks this page. On
                // success the login variables and cookies are rebuilt and the start URL is
                // reloaded; on failure the start URL is reloaded unchanged.
                if(AppConfig.getLoginType().equals("piano") && url.contains("_login_activity_")){
                    leaveCalled = true;
                    ((MFApp)getApplication()).doBrowserLogin(WebkitActivity.this,null,new BrowserLoginListener() {
                        @Override
                        public void onLoginSuccess() {
                            WebkitActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {

                                    // Missing values become empty strings, so the formatted script
                                    // never contains the word null.
                                    String access_token = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
                                    String refresh_token = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";
                                    String user_id = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";

                                    // For example, user "u1", access token "a" and refresh token
                                    // "r" give "javascript: var whizUserId = 'u1'; var
                                    // whizUserAccessToken = 'a'; var whizUserRefreshToken = 'r';
                                    // var whizUserAuthorized = '1'".
                                    strLoginVarsJS = String.format("javascript: var whizUserId = '%s'; var whizUserAccessToken = '%s'; var whizUserRefreshToken = '%s'; var whizUserAuthorized = '%s'", user_id, access_token, refresh_token, "1");

                                    if(AppConfig.getLoginType().equals("piano") && isOpenedSite(view.getUrl()))
                                        view.loadUrl(strLoginVarsJS);

                                    // Cookies go to strUrl, the URL that setupWebView received;
                                    // loadDefaultUrl then reloads mUrl and clears the back
                                    // history.
                                    setAuthorizationCookies(strUrl);

                                    loadDefaultUrl(mUrl);

                                }

                            });
                            // This call runs on the thread that delivered onLoginSuccess, not
                            // inside the posted runnable, so it can run before the page reload.
                            Blueconic.onLoginSuccess(WebkitActivity.this);
                        }

                        @Override
                        public void onLoginFailure() {
                            WebkitActivity.this.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    loadDefaultUrl(mUrl);
                                }
                            });
                        }
                    });
                    mWebView.loadUrl("about:blank");
                    return false;
                }

                // Before any other navigation, the analytics web SDK is bound to the WebView
                // whenever LibMParticleCallback has an instance.
                if(LibMParticleCallback.getInstance() != null)
                    LibMParticleCallback.getInstance().bindWebSdk(mWebView);

                // The WebView loads the URL here and true is returned, so it does not load it a
                // second time. The back arrow is tinted at once, and updateNavButtons corrects it
                // when the page starts.
                mWebView.loadUrl(url);
                ImageButton imageButton = findViewById(R.id.prev);
                imageButton.setColorFilter(AppConfig.getAppColorScheme());
                return true;
            }
        });

        // The clients are installed before this first load, so onPageStarted and onPageFinished
        // already run for the start page.
        loadDefaultUrl(strUrl);
    }

    @Override
    protected void onPause() {
        // Media playback in the page is paused before the superclass pause runs.
        Utils.pauseWebviewMediaPlayback(mWebView);
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The script is rebuilt from the stored login on every resume, so a login completed
        // elsewhere is reflected. When values are missing, the quotes stay empty but
        // whizUserAuthorized is still '1'.
        if(AppConfig.getLoginType().equals("piano")){

            String access_token = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
            String refresh_token = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";
            String user_id = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";
            strLoginVarsJS = String.format("javascript: var whizUserId = '%s'; var whizUserAccessToken = '%s'; var whizUserRefreshToken = '%s'; var whizUserAuthorized = '%s'", user_id, access_token, refresh_token, "1");
        }

        if (mWebView != null) {
            mWebView.onResume();
        }

        // An analytics event with the current URL is logged on every resume, not just the first.
        Analytics.logEvent("Webkit", mUrl, null);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Goes back only when the current history index is above 1. At index 0 or 1 the page is
     * blanked and the activity closes; for example, at index 1 the user leaves instead of going
     * back to index 0.
     */
    @Override
    public void onBackPressed() {
        try{
            if (mWebView.canGoBack()) {
                if( mWebView.copyBackForwardList().getCurrentIndex() > 1){
                    mWebView.goBack();
                }else {
                    mWebView.loadUrl("about:blank");
                    super.onBackPressed();
                }
            } else {
                // Without any back history, pressing back also reports a login failure to the
                // listener, if one is set, before the activity closes.
                mWebView.loadUrl("about:blank");
                BrowserLoginListener listener = ((MFApp)getApplication()).browserLoginListener;
                if(listener != null)
                    listener.onLoginFailure();
                super.onBackPressed();
            }
        }catch(Exception e ){
            e.printStackTrace();
            mWebView.loadUrl("about:blank");
            super.onBackPressed();
        }
        // The slide-out animation is applied after every branch, including the exception path.
        overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
    }

    @Override
    public void finish() {
        // The section front is launched before the superclass finish; this applies to each caller,
        // including authorise and the login-failure paths.
        if (isPushNotification) {
            UIUtils.launchSectionFront(this);
        }
        super.finish();
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        if (id == android.R.id.closeButton) {
            // Closing clears the back history and the cache (including disk files, because of the
            // true argument), blanks the page, and reports a login failure before finishing.
            mWebView.clearHistory();
            mWebView.clearCache(true);
            mWebView.loadUrl("about:blank");
            BrowserLoginListener listener = ((MFApp)getApplication()).browserLoginListener;
            if(listener != null)
                listener.onLoginFailure();
            finish();
            overridePendingTransition(R.anim.slide_left_middle, R.anim.slide_middle_to_right);
        } else if (id == R.id.prev) {
            if (mWebView.canGoBack()) {
                mWebView.goBack();
            }
        } else if (id == R.id.next) {
            if (mWebView.canGoForward()) {
                mWebView.goForward();
            }
        } else if (id == R.id.refresh) {
            // A failed reload is ignored, so the refresh button never crashes the screen.
            try {
                mWebView.reload();
            } catch (Exception ex) {
            }
        }
    }
    /**
     * On a new thread, sends a POST with a JSON body {"refresh_token": stored token} to
     * AppConfig's authorization URL and reads the whole reply. parseJson then chooses the result
     * code. The activity finishes on every path, and an exception always gives
     * RESULT_CODE_FAILURE.
     */
    private void authorise() {
        new Thread() {
            @Override
            public void run() {
                try {
                    // showProgress posts its work to the WebView, so this background thread can
                    // call it; the finally block hides the spinner again.
                    showProgress(true);
                    String refreshToken = UserPrefs.getRefreshToken();
                    URL url = new URL(AppConfig.getAuthorizationUrl());
                    HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setRequestProperty("Content-Type", "application/json");
                    conn.setRequestProperty("Accept","application/json");
                    conn.setDoOutput(true);
                    conn.setDoInput(true);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("refresh_token", refreshToken);

                    DataOutputStream os = new DataOutputStream(conn.getOutputStream());
                    os.writeBytes(jsonObject.toString());

                    os.flush();
                    os.close();

                    BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                    StringBuilder line = new StringBuilder();
                    String inputLine;
                    while ((inputLine = rd.readLine()) != null) {
                        // A "\n" is added after every line, so the JSON text keeps its line breaks
                        // when parsed.
                        line.append(inputLine).append("\n");
                    }

                    conn.disconnect();
                    if (parseJson(line.toString())) {
                        setResult(RESULT_CODE_SUCCESS);
                    } else {
                        setResult(RESULT_CODE_FAILURE);
                    }
                    finish();
                } catch (Exception e) {
                    e.printStackTrace();
                    setResult(RESULT_CODE_FAILURE);
                    finish();
                } finally {
                    showProgress(false);
                }
            }
        }.start();
    }
    /**
     * Returns true only when "result" is 1 and the access_token, refresh_token and a non-empty
     * "response" array are all present. A missing field throws, which sets authorisation to false
     * and returns false.
     */
    private boolean parseJson(final String json) {
        try {
            JSONObject jobject = new JSONObject(json);
            int status = jobject.getInt("result");
            boolean isSuccess = status == 1;
            String accessToken = jobject.getString("access_token");
            String refreshToken = jobject.getString("refresh_token");
            JSONArray response = jobject.getJSONArray("response");
            JSONObject productObject = response.getJSONObject(0);
            // On success, the first product supplies the expiry and the product code, while the
            // whole array goes to ProductsTable; for example, a response with two products stores
            // the first one's expire_date and adds both.
            if (isSuccess) {
                long expiry = productObject.getLong("expire_date");
                String productCode = productObject.getString("product_code");
                UserPrefs.setAccessToken(accessToken);
                UserPrefs.setRefreshToken(refreshToken);
                UserPrefs.setAuthorisation(true);
                // The expiry is stored as its decimal string, for example the long 1700000000
                // becomes "1700000000".
                UserPrefs.setExpiryDate(expiry + "");
                UserPrefs.setProductCode(productCode);
                new ProductsTable().addProducts(response);
                return true;
            } else {
                UserPrefs.setAuthorisation(false);
            }
        } catch (Exception e) {
            UserPrefs.setAuthorisation(false);
        }
        return false;
    }
    /**
     * The change is posted to the WebView's queue with a 100 ms delay, so it runs on the UI thread
     * whichever thread calls it. Hiding the spinner keeps refresh hidden during a login page.
     */
    private void showProgress(final boolean showIndicator) {
        mWebView.postDelayed(() -> {
            if (showIndicator) {
                findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
            } else {
                findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                if(!isPianoLogin)
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
            }

        },100);
    }

    /**
     * Shows page video full screen and handles new windows, load progress, the geolocation prompt
     * and the file chooser. The fields keep the custom view, its callback and the scroll position
     * between show and hide.
     */
    public class FullScreenWebChromeClient extends WebChromeClient {
        WebChromeClient.CustomViewCallback customViewCallback;
        View customView = null;
        int currentScrollPosition;

        @Override
        public void onShowCustomView(View view, WebChromeClient.CustomViewCallback callback) {
            // The scroll position is saved before the custom view covers the page, so
            // onHideCustomView can restore it.
            currentScrollPosition = mWebView.getScrollY();
            this.customView = view;
            this.customViewCallback = callback;
            enterFullScreen(view);
        }
        @Override
        public void onHideCustomView() {
            // An exit failure is only printed, so the fields are still cleared and the scroll is
            // still restored afterwards.
            try {
                exitFullScreen(customView);
            }catch (Exception ex){ex.printStackTrace();
            }
            this.customView = null;
            this.customViewCallback = null;
            try {
                // The scroll is restored after 500 ms, not at once; the page then returns to where
                // it was before full screen.
                mWebView.postDelayed(() -> {
                    mWebView.scrollTo(0, currentScrollPosition);
                }, 500);
            }catch (Exception ex){ex.printStackTrace();
            }
        }

        @Override
        public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
            final WebView newWebView = new WebView(view.getContext());
            WebView.WebViewTransport transport = (WebView.WebViewTransport) resultMsg.obj;
            transport.setWebView(newWebView);
            resultMsg.sendToTarget();
            return true;
        }

        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            // At 100 the spinner hides and refresh shows unless this is a login page; any other
            // value shows the spinner and hides refresh.
            if (newProgress==100){
                findViewById(android.R.id.progress).setVisibility(View.INVISIBLE);
                if(!isPianoLogin)
                    findViewById(R.id.refresh).setVisibility(View.VISIBLE);
            }else{
                findViewById(android.R.id.progress).setVisibility(View.VISIBLE);
                findViewById(R.id.refresh).setVisibility(View.INVISIBLE);
            }
        }

        private void enterFullScreen(View view) {
            try {
                // From Android R, the status bars are hidden through the window's insets
                // controller; older versions use the full-screen window flag.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().hide(WindowInsets.Type.statusBars());
                } else {
                    getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            try {
                // The custom view fills rootView, is centered, and is brought to the front over
                // the WebView and the toolbar.
                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                        RelativeLayout.LayoutParams.MATCH_PARENT,
                        RelativeLayout.LayoutParams.MATCH_PARENT
                );
                layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                view.setLayoutParams(layoutParams);
                rootView.addView(view);
                view.bringToFront();
            }catch (Exception e){e.printStackTrace();}
            // Only phones are turned to landscape; isFullScreen is set even when adding the view
            // failed.
            if(MFApp.isPhone())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            isFullScreen = true;
        }

        /**
         * Reverses enterFullScreen: it shows the status bars, removes the custom view from
         * rootView, and returns phones to portrait.
         */
        private void exitFullScreen(View view) {
            try {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    getWindow().getInsetsController().show(WindowInsets.Type.statusBars());
                } else {
                    getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            rootView.removeView(view);

            if (MFApp.isPhone())
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            isFullScreen = false;
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {

            // Without the fine location permission, the request goes out with code 203 and the
            // callback and origin are stored for onRequestPermissionsResult. With the permission,
            // the origin is granted at once with retain set to true.
            if(ContextCompat.checkSelfPermission(WebkitActivity.this,
                    Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(WebkitActivity.this, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 203);
                geolocationPermissionsCallback = callback;
                locationPermissionOrigin = origin;
            }
            else {
                callback.invoke(origin, true, true);
            }
            super.onGeolocationPermissionsShowPrompt(origin, callback);
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, WebChromeClient.FileChooserParams fileChooserParams) {
            // The callback is stored before any check, so the dialog, the activity results or the
            // permission result can answer it later.
            userSelectedFileURIs = filePathCallback;

            // Android 13 and later check the media-image, media-video and camera permissions;
            // older versions check storage read, storage write and camera. If all three are
            // granted, the picker dialog opens; otherwise all three are requested with code 202.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13 or higher
                //check for permission
                if (ContextCompat.checkSelfPermission(WebkitActivity.this, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(WebkitActivity.this, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(WebkitActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }else ActivityCompat.requestPermissions(WebkitActivity.this, new String[]{Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.READ_MEDIA_VIDEO, Manifest.permission.CAMERA}, 202);
            }
            else {
                //check for permission
                if (ContextCompat.checkSelfPermission(WebkitActivity.this, android.Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(WebkitActivity.this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(WebkitActivity.this, android.Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
                    selectImage();
                }else ActivityCompat.requestPermissions(WebkitActivity.this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.CAMERA}, 202);
            }
            // Returning true tells the WebView that the page's callback will be answered by this
            // activity.
            return true;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only grantResults[0] is checked, so for 202 the first permission decides. For example,
        // images granted but camera denied still opens the picker dialog.
        if( requestCode == 202 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            cancelFileChooser();
            UIUtils.showSnackbarWithDismissActionWithNumberOfLines(findViewById(R.id.root),getString(R.string.read_storage_permission_denied),3);
        }else if(requestCode == 202 && grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            selectImage();
        }else if( requestCode == 203 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_DENIED){
            // On a location denial, the stored callback is dropped without being invoked, and the
            // snackbar explains the denial.
            if(geolocationPermissionsCallback != null && !TextUtils.isEmpty(locationPermissionOrigin)){
                geolocationPermissionsCallback = null;
                locationPermissionOrigin = null;
            }
            UIUtils.showSnackbarWithDismissActionWithNumberOfLines(findViewById(R.id.root),getString(R.string.location_permission_denied_web_view),3);
        }else if(requestCode == 203 && grantResults.length >0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
            // On a grant, the stored origin is allowed with retain set to true, and both fields
            // are cleared so the prompt is answered only once.
            if(geolocationPermissionsCallback != null && !TextUtils.isEmpty(locationPermissionOrigin)){
                geolocationPermissionsCallback.invoke(locationPermissionOrigin, true, true);
                geolocationPermissionsCallback = null;
                locationPermissionOrigin = null;
            }
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    private void startMediaSelection() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "*/*");
        String[] mimeTypes = {"image/*", "video/*"};
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
        startActivityForResult(intent, 201);
    }

    /**
     * Creates the target file, wraps it in a FileProvider URI under the package name plus
     * ".fileprovider", and grants the camera app read and write access; the result returns with
     * request code 115.
     */
    private void startNewPhoto(){
        try{
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            File file = createMediaFile();
            newPhotoFilePathUri = FileProvider.getUriForFile(this,getPackageName()+".fileprovider",file);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, newPhotoFilePathUri);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION );
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
            startActivityForResult(intent, 115 );
        }catch (Exception ex){
            ex.printStackTrace();
        }
    }

    private File createMediaFile() {
        try {
            // The file name is a timestamp in the pattern yyyyMMdd_HHmmss, using the default
            // locale, followed by ".jpg".
            String fileName = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.getDefault()).format(new Date()) + ".jpg";

            // The app-specific external Pictures directory is created when missing; a failed
            // mkdirs is only logged, and the path is still returned.
            File directory = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES).getPath());
            if (!directory.exists()) {
                // track the status of directory creation
                boolean status = directory.mkdirs();
                if (!status) {
                    Log.d("MF","failed to create directory");
                }
            }
            return new File(directory.getPath() + File.separator + fileName);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        return new File("");
    }

    private void selectImage() {
        final CharSequence[] options = {"Take Photo", "Choose From Gallery"};
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                cancelFileChooser();
            }
        });
        // Both the Cancel button and dismissing the dialog answer the page with no files, so its
        // file input stops waiting.
        builder.setOnCancelListener(dialog -> cancelFileChooser());

        builder.setItems(options, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int item) {
                // The choice is matched by its label text, so the option strings and these
                // comparisons must stay the same.
                if (options[item].equals("Take Photo")) {
                    startNewPhoto();
                } else if (options[item].equals("Choose From Gallery")) {
                    startMediaSelection();
                }
            }
        });
        builder.show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 201 returns the single URI from data.getData(), and request 115 returns the
        // stored photo URI. Any other result code answers the page with no files through
        // cancelFileChooser.
        if (requestCode == 201) {
            if(resultCode == RESULT_OK){
                try {
                    Uri[] uris = new Uri[]{data.getData()};
                    if( userSelectedFileURIs != null ) {
                        userSelectedFileURIs.onReceiveValue(uris);
                        userSelectedFileURIs = null;
                    }
                }catch(Exception ex){
                    ex.printStackTrace();
                }
            } else cancelFileChooser();
        }else if(requestCode == 115){
            if(resultCode == RESULT_OK){
                try {
                    Uri[] uris = new Uri[]{newPhotoFilePathUri};
                    if( userSelectedFileURIs != null ) {
                        userSelectedFileURIs.onReceiveValue(uris);
                        userSelectedFileURIs = null;
                    }
                }catch (Exception ex){
                    ex.printStackTrace();
                }
            } else cancelFileChooser();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /** The page's file input waits for an answer: a cancelled choice answers it with none. */
    private void cancelFileChooser() {
        if( userSelectedFileURIs != null ) {
            // The null answer is sent before the field is cleared, so a later result cannot answer
            // the page a second time.
            userSelectedFileURIs.onReceiveValue(null);
            userSelectedFileURIs = null;
        }
    }

    /**
     * Sets four cookies on the given URL, using empty strings for missing values, with
     * whizUserAuthorized always set to 1. Third-party cookies for this WebView are enabled through
     * a post to its queue.
     */
    private void setAuthorizationCookies(String url){
        String access_token = !TextUtils.isEmpty(UserPrefs.getAccessToken()) ? UserPrefs.getAccessToken() : "";
        String refresh_token = !TextUtils.isEmpty(UserPrefs.getRefreshToken()) ? UserPrefs.getRefreshToken() : "";
        String user_id = !TextUtils.isEmpty(UserPrefs.getUserID()) ? UserPrefs.getUserID() : "";
        CookieManager cookieManager = CookieManager.getInstance();
        cookieManager.setAcceptCookie(true);
        cookieManager.setCookie(url, "whizUserId=" + user_id );
        cookieManager.setCookie(url, "whizUserAccessToken=" + access_token );
        cookieManager.setCookie(url, "whizUserRefreshToken=" + refresh_token );
        cookieManager.setCookie(url, "whizUserAuthorized=1" );
        mWebView.post(() ->  CookieManager.getInstance().setAcceptThirdPartyCookies(mWebView, true));
    }

    /** The login variables go only to pages of the site this screen opened, the one the login cookies are set for. */
    private boolean isOpenedSite(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        // The hosts are compared without regard to case; a null URL, a null mUrl, or a URL without
        // a host gives false.
        return host != null && mUrl != null && host.equalsIgnoreCase(Uri.parse(mUrl).getHost());
    }

    /**
     * Returns the first value for the key, or "" when the key is absent or reading it throws, for
     * example on a URI that is not hierarchical.
     */
    private String getQueryParameter(Uri uri, String key){
        try{
            List<String> values = uri.getQueryParameters(key);
            if( values != null && values.size() > 0 )
                return values.get(0);
        }catch (Exception ex){}
        return "";
    }

    private void loadDefaultUrl(String strUrl){
        if(strUrl != null){
            // The credits path loads a bundled raw HTML file at an initial scale of 200; it is
            // matched exactly, so any other path goes to the branches below.
            if(strUrl.equals("/nativeapp/credits")) {
                getString(R.string.credits_details);
                mWebView.loadUrl("file:///android_res/raw/credits.html");
                mWebView.setInitialScale(200);
            } else if( isPianoLogin ){

                Uri uri = Uri.parse(strUrl);
                // A login page gets the callback URL as a callback_url query parameter, which
                // shouldOverrideUrlLoading watches for.
                String url = uri.buildUpon().appendQueryParameter("callback_url", "app://www.login-callback.example").build().toString();
                mWebView.loadUrl(url);
            } else {
                // For login type "piano", the cookies are set before the load, so the first
                // request already carries them.
                if(AppConfig.getLoginType().equals("piano"))
                    setAuthorizationCookies(strUrl);
                mWebView.loadUrl(strUrl);
            }
        } else {
            // A null URL, including the empty Intent extra that onCreate turns into null, shows
            // this inline error page.
            mWebView.loadData("<html><body><h1>Oops! Something went wrong!</h1><p>There was some error while loading the requested page.<br/><br/>Please try again after some time...<br/><br/><b><i>OR</i></b><br/><br/>Go to <b><i>Settings</i></b> page and write to us.</p1></body></html>", "text/html", "utf-8");
        }
        // History is cleared after every default load, so the back button cannot return to the
        // page shown before it.
        mWebView.clearHistory();
    }
}
