/*
 * Registers a fake browser with Robolectric's package manager: an activity that handles http views
 * and a service for the Custom Tabs connection action. Binding that action to the browser package
 * yields a Binder whose ICustomTabsService records warmup. Starting the front screen must warm the
 * browser up. launchWebContent then opens an outside https link as a VIEW intent aimed at the
 * browser package and returns true, while a link under AppRun.BASE starts nothing and returns
 * false. Destroying the screen must leave a CustomTabsServiceConnection unbound.
 */
package com.calvabex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Binder;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowPackageManager;

@RunWith(RobolectricTestRunner.class)
public class ChromeCustomTabsHelperTest {
    @Test
    public void outsideLinksOpenInWarmedUpCustomTabsPublisherLinksDoNot() throws Exception {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
        // Both components belong to the package browser, which is the package the tab intent is
        // expected to name.
        ComponentName page = new ComponentName("browser", "Page"), tabs = new ComponentName("browser", "Tabs");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addActivityIfNotPresent(page);
        pm.addIntentFilterForActivity(page, web);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        boolean[] warm = {false};
        Binder browser = new Binder();
        browser.attachInterface(new ICustomTabsService.Default() {
            // The assignment yields true, so warmup both reports success and flags the call for
            // the assertion below.
            public boolean warmup(long flags) { return warm[0] = true; }
            public boolean newSession(ICustomTabsCallback callback) { return true; }
        }, ICustomTabsService.DESCRIPTOR);
        // attachInterface lets the client get this service object back from the Binder through
        // queryLocalInterface, so the binding is served in-process.
        app.setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage("browser"), tabs, browser);

        ActivityController<SectionFrontActivity> front = AppRun.start(null);
        SectionFrontActivity sfa = front.get();
        // The warm-up has already happened during AppRun.start, before any link is opened.
        assertTrue(warm[0]);
        assertTrue(sfa.launchWebContent("https://www.example.org/a", "A", null));
        Intent tab = shadowOf(sfa).getNextStartedActivity();
        // Package and data are joined into one string so that a mismatch in either shows in the
        // failure message.
        assertEquals("browser https://www.example.org/a", tab.getPackage() + " " + tab.getDataString());
        assertFalse(sfa.launchWebContent(AppRun.BASE + "/web/faq.html", "FAQ", null));
        // A publisher link under AppRun.BASE is left to the app itself, so no activity is started.
        assertNull(shadowOf(sfa).getNextStartedActivity());
        front.pause().stop().destroy();
        // The connection made at startup must be released once the screen is destroyed.
        assertTrue(app.getUnboundServiceConnections().stream().anyMatch(c -> c instanceof CustomTabsServiceConnection));
    }
}
