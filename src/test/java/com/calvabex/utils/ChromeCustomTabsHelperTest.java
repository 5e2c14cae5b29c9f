package com.calvabex.utils;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Binder;
import android.os.Bundle;
import android.support.customtabs.ICustomTabsCallback;
import android.support.customtabs.ICustomTabsService;

import androidx.browser.customtabs.CustomTabsService;
import androidx.browser.customtabs.CustomTabsServiceConnection;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChromeCustomTabsHelperTest {
    @Test
    public void outsideLinksOpenInCustomTabsAfterWarmUpPublisherLinksDoNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        String browser = "com.example.browser";
        ComponentName main = new ComponentName(browser, "Main"), tabs = new ComponentName(browser, "Tabs");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("http");
        pm.addActivityIfNotPresent(main);
        pm.addIntentFilterForActivity(main, web);
        pm.addServiceIfNotPresent(tabs);
        pm.addIntentFilterForService(tabs, new IntentFilter(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION));
        List<String> calls = new ArrayList<>();
        Binder service = new Binder();
        service.attachInterface(new ICustomTabsService.Default() {
            public boolean warmup(long flags) { return calls.add("warmup"); }
            public boolean newSession(ICustomTabsCallback callback) { return true; }
            public boolean mayLaunchUrl(ICustomTabsCallback c, Uri url, Bundle extras, List<Bundle> others) {
                return calls.add(url.toString());
            }
        }, ICustomTabsService.DESCRIPTOR);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(CustomTabsService.ACTION_CUSTOM_TABS_CONNECTION).setPackage(browser), tabs, service);

        UserPrefs.setLastOpenSectionId(1);
        AppRun.server();
        AppRun.bindAudioService();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        ActivityController<SectionFrontActivity> front = AppRun.launch(SectionFrontActivity.class,
                AppRun.waitForStarted(SectionFrontActivity.class));
        AppRun.idle(500);
        String base = "http://localhost:" + AppRun.PORT;
        assertEquals(List.of("warmup", base + "/web/contact.html"), calls);

        SectionFrontActivity sfa = front.get();
        assertTrue(sfa.launchWebContent("https://www.example.org/story", "Story", null));
        Intent tab = shadowOf(sfa).getNextStartedActivity();
        assertEquals(browser, tab.getPackage());
        assertEquals("https://www.example.org/story", tab.getDataString());
        assertFalse(sfa.launchWebContent(base + "/web/faq.html", "FAQ", null));
        assertNull(shadowOf(sfa).getNextStartedActivity());

        front.pause().stop().destroy();
        assertTrue(shadowOf(app).getUnboundServiceConnections().stream().anyMatch(c -> c instanceof CustomTabsServiceConnection));
    }
}
