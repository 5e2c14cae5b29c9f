/*
 * Exercises WebkitActivity through its WebView shadow: link handling, tel and mailto hand-offs,
 * reload, the credits page, the file chooser with camera and the geolocation prompt, and the
 * browser sign-in flow. Clients are called directly as the page would call them, and permission
 * results are fed to the activity by request code. Sign-in checks the authorise post to the stub,
 * stored tokens and products, the user cookie and the script injected only into the publisher's
 * pages.
 */
package com.calvabex.activity;

import static com.calvabex.AppRun.BASE;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.CookieManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;

import androidx.appcompat.app.AlertDialog;

import com.calvabex.AppRun;
import com.calvabex.database.ProductsTable;
import com.calvabex.fragments.SectionSelectorFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.BrowserLoginListener;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.lang.reflect.Proxy;

@RunWith(RobolectricTestRunner.class)
public class WebkitActivityTest {
    /**
     * The shadow exposes the loaded URL, reload count and both clients set by the activity.
     */
    private static ShadowWebView page(WebkitActivity web) {
        return shadowOf((WebView) web.findViewById(R.id.webkit));
    }

    /** The page asks to load a link (WebkitActivity reads only the request's URL). */
    private static boolean follow(WebkitActivity web, String url) {
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(WebResourceRequest.class.getClassLoader(),
                new Class<?>[]{WebResourceRequest.class}, (proxy, method, args) -> Uri.parse(url));
        // True means the activity took over the load rather than letting the WebView load it.
        return page(web).getWebViewClient().shouldOverrideUrlLoading(web.findViewById(R.id.webkit), request);
    }

    private static WebkitActivity open(Intent intent) {
        return AppRun.launch(WebkitActivity.class, intent).get();
    }

    @Test
    public void webSectionPageFollowsLinksAndHandsTelAndMailtoOn() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        // Section 10 is a web section, so opening it starts WebkitActivity with the contact page.
        SectionSelectorFragment.loadSection(SectionHandler.getSection(10), sfa);
        WebkitActivity web = open(AppRun.waitForStarted(WebkitActivity.class));
        assertEquals(BASE + "/web/contact.html", page(web).getLastLoadedUrl());
        assertTrue(follow(web, BASE + "/web/map.html"));
        assertEquals(BASE + "/web/map.html", page(web).getLastLoadedUrl());
        web.findViewById(R.id.refresh).performClick();
        // The refresh button reloads the current page once.
        assertEquals(1, page(web).getReloadInvocations());

        // A tel link is consumed and handed to the dialer with the number as data.
        assertTrue(follow(web, "tel:5550100"));
        Intent dial = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:5550100", dial.getAction() + " " + dial.getDataString());
        // The mailto address goes into EXTRA_EMAIL and the subject parameter into EXTRA_SUBJECT.
        assertTrue(follow(web, "mailto:news@calvabex.example?subject=Hi"));
        Intent mail = shadowOf(web).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO + " Hi news@calvabex.example", mail.getAction() + " "
                + mail.getStringExtra(Intent.EXTRA_SUBJECT) + " " + mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
    }

    @Test
    public void creditsPageFileChooserAndGeolocation() throws Exception {
        // The credits path loads the bundled raw HTML resource instead of a web page.
        WebkitActivity web = open(new Intent().putExtra("WebKitUrl", "/nativeapp/credits"));
        assertEquals("file:///android_res/raw/credits.html", page(web).getLastLoadedUrl());
        WebChromeClient chrome = page(web).getWebChromeClient();
        // One element of 0, PackageManager.PERMISSION_GRANTED, reused for each granted result.
        int[] granted = {0};
        Uri[][] chosen = {null};
        // Choosing a file first asks for camera permission under code 202.
        chrome.onShowFileChooser(null, uris -> chosen[0] = uris, null);
        assertEquals(202, shadowOf(web).getLastRequestedPermission().requestCode);
        web.onRequestPermissionsResult(202, new String[]{"camera"}, granted);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        // The capture intent writes to a URI from the app's FileProvider authority.
        Intent camera = shadowOf(web).getNextStartedActivityForResult().intent;
        Uri photo = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE + " " + web.getPackageName() + ".fileprovider",
                camera.getAction() + " " + photo.getAuthority());
        // RESULT_OK hands the page exactly that photo URI.
        shadowOf(web).receiveResult(camera, -1, null);
        assertArrayEquals(new Uri[]{photo}, chosen[0]);

        // A choice given up on (permission denied, dialog or picker cancelled) answers the page with none.
        String[] answers = {""};
        // Each answer is appended, so a null shows as "null"; three give-ups give three.
        ValueCallback<Uri[]> answer = uris -> answers[0] += uris + " ";
        chrome.onShowFileChooser(null, answer, null);
        // Denied camera permission answers null.
        web.onRequestPermissionsResult(202, new String[]{"camera"}, new int[]{-1});
        chrome.onShowFileChooser(null, answer, null);
        web.onRequestPermissionsResult(202, new String[]{"camera"}, granted);
        ShadowDialog.getLatestDialog().cancel();
        // Idles so the cancel listener runs and answers null.
        shadowOf(Looper.getMainLooper()).idle();
        chrome.onShowFileChooser(null, answer, null);
        web.onRequestPermissionsResult(202, new String[]{"camera"}, granted);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        // Result code 0, RESULT_CANCELED, from the picker answers null.
        shadowOf(web).receiveResult(shadowOf(web).getNextStartedActivityForResult().intent, 0, null);
        assertEquals("null null null ", answers[0]);

        String[] allowed = {null};
        // The geolocation prompt asks for location under code 203 and on a grant allows the
        // origin.
        chrome.onGeolocationPermissionsShowPrompt("https://maps.example", (origin, allow, retain) -> allowed[0] = origin + allow);
        assertEquals(203, shadowOf(web).getLastRequestedPermission().requestCode);
        web.onRequestPermissionsResult(203, new String[]{"location"}, granted);
        assertEquals("https://maps.example" + true, allowed[0]);
    }

    @Test
    public void pianoSignInAuthorisesWithThePublisherOrFails() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        StringBuilder heard = new StringBuilder();
        ((MFApp) sfa.getApplication()).doBrowserLogin(sfa, null, new BrowserLoginListener() {
            public void onLoginSuccess() { heard.append("success "); }
            public void onLoginFailure() { heard.append("failure"); }
        });
        Intent login = AppRun.waitForStarted(WebkitActivity.class);
        WebkitActivity web = open(login);
        // The login page gets the app's callback URL, URL-encoded, as callback_url.
        assertEquals(BASE + "/web/login.html?callback_url=app%3A%2F%2Fwww.login-callback.example", page(web).getLastLoadedUrl());

        // A callback with tokens in its query; the refresh token is appended per case.
        String callback = "app://www.login-callback.example?access_token=a&user=alice&uid=u-1&refresh_token=";
        assertTrue(follow(web, callback + "rt-alice-0001"));
        // The page finishes itself once the publisher has answered the authorise post.
        assertTrue(AppRun.waitUntil(web::isFinishing, 10000));
        assertEquals(WebkitActivity.RESULT_CODE_SUCCESS, shadowOf(web).getResultCode());
        assertTrue(AppRun.server().requests().contains("POST /authorize {\"refresh_token\":\"rt-alice-0001\"}"));
        // The access token stored is the one the stub returned for this refresh token, not the one
        // in the callback.
        assertEquals("at-alice-0001", UserPrefs.getAccessToken());
        assertEquals(4102444800000L, new ProductsTable().getExpireDate("PREMIUM"));
        WebkitActivity faq = open(new Intent().putExtra("WebKitUrl", BASE + "/web/faq.html"));
        // A later web page carries the signed-in user as a cookie.
        assertTrue(CookieManager.getInstance().getCookie(BASE + "/web/faq.html").contains("whizUserId=alice"));
        WebView view = faq.findViewById(R.id.webkit);
        page(faq).getWebViewClient().onPageStarted(view, "https://elsewhere.example/", null); // the login variables: the publisher's pages only
        page(faq).getWebViewClient().onPageFinished(view, "https://elsewhere.example/");
        // A foreign page's finish injects nothing, so the last loaded URL stays the FAQ.
        assertEquals(BASE + "/web/faq.html", page(faq).getLastLoadedUrl());
        page(faq).getWebViewClient().onPageFinished(view, BASE + "/web/help.html");
        // A publisher page's finish injects the login variables as a javascript: URL.
        assertTrue(page(faq).getLastLoadedUrl().startsWith("javascript: var whizUserId = 'alice'"));

        web = open(login);
        // A refresh token the stub does not know fails and clears the authorisation.
        follow(web, callback + "rt-unknown");
        assertTrue(AppRun.waitUntil(web::isFinishing, 10000));
        assertEquals(WebkitActivity.RESULT_CODE_FAILURE, shadowOf(web).getResultCode());
        assertFalse(UserPrefs.getAuthorisation());
        // A callback carrying only a user, with no tokens.
        follow(open(login), "app://www.login-callback.example?user=bob");
        // heard holds every outcome the listener was told, in order, across the three callback
        // attempts.
        assertEquals("success success failure", heard.toString());
    }
}
