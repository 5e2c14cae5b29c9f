/*
 * Checks that an interstitial is shown when the first section appears and again on a return to the
 * foreground, but only once the stored last-ad time is old enough. Ads are counted from "show
 * interstitial" log lines under the ForegroundAd tag. Leaving and returning is done by cycling the
 * activity controller through its lifecycle.
 */
package com.calvabex.ads;

import static org.junit.Assert.*;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.ads.nativo.NativoAdManager;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ForegroundAdTest {
    /**
     * The count covers every matching log line since the test began, so it grows with each ad
     * shown.
     */
    private static long shown() {
        return ShadowLog.getLogsForTag("ForegroundAd").stream().filter(l -> l.msg.startsWith("show interstitial")).count();
    }

    private static void leaveAndReturn(ActivityController<SectionFrontActivity> c) {
        c.pause().stop();
        c.restart().start().resume();
        // Lets the work posted by the resume run before the count is read.
        AppRun.idle(500);
    }

    @Test
    public void appStartAdThenForegroundAdOnlyAfterConfiguredMinutes() throws Exception {
        UserPrefs.setWhizPushEnabled(1);
        ActivityController<SectionFrontActivity> c = AppRun.start(null);
        // The first section shown brings the app-start ad.
        assertTrue(AppRun.waitUntil(() -> shown() == 1, 5000));
        assertTrue(UserPrefs.getAppStartAdTime() > 0);
        assertTrue(NativoAdManager.isInitialized());

        leaveAndReturn(c);
        // The last ad time was just set by the app-start ad, so this return brings no second ad.
        assertEquals(1, shown());
        // 30 minutes (app_foreground_freq) after the last ad, a return brings one.
        UserPrefs.setAppStartAdTime(System.currentTimeMillis() - 31 * 60 * 1000L);
        leaveAndReturn(c);
        assertEquals(2, shown());
    }
}
