package com.calvabex.fragments;

import static org.junit.Assert.*;

import android.app.Activity;
import android.view.View;
import android.widget.*;

import com.calvabex.AppRun;
import com.calvabex.activity.*;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;

import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageFragmentTest {
    /** AppRun.start, with the server's sections or these (stubs/data) stored instead. */
    static ActivityController<SectionFrontActivity> start(String sections) throws Exception {
        AppRun.freshProcess();
        AppRun.server();
        AppRun.bindAudioService();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        var next = AppRun.waitForStarted(SectionFrontActivity.class);
        if (sections != null)
            SectionTable.getInstance().setSections(SectionTable.parseSections(Files.readString(
                    Paths.get("stubs/data", sections)).replace("{base}", "http://localhost:" + AppRun.PORT)));
        var c = AppRun.launch(SectionFrontActivity.class, next);
        AppRun.idle(1000);
        return c;
    }

    static boolean shows(Activity a, String text) {
        return AppRun.waitUntil(() -> AppRun.visibleText(a).contains(text), 5000);
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static ListView openMenu(SectionFrontActivity a) {
        a.findViewById(R.id.sectionSelector_button).performClick();
        AppRun.idle(200);
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT")
                .getChildFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void menuLoadsThePickedSectionAndCloses() throws Exception {
        var a = start(null).get();
        var header = a.findViewById(R.id.headerLayout);
        var menu = openMenu(a);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals("[News] Local", menu.getItemAtPosition(3).toString());
        menu.performItemClick(null, 2, 2); // News
        assertTrue(shows(a, "State budget talks resume"));
        assertEquals("News", text(a, R.id.sectionName));
        assertEquals(View.VISIBLE, header.getVisibility());
        a.findViewById(R.id.appIcon).performClick(); // no home page or My Home shown yet: the default section
        assertTrue(shows(a, "City council approves new riverside park"));
    }

    @Test
    public void backClosesAnOverlayFirstAndFinishesWhenNothingTakesOver() throws Exception {
        var a = start(null).get();
        openMenu(a);
        a.onBackPressed();
        AppRun.idle(200);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertTrue(a.findViewById(R.id.headerLayout).isShown());
        assertFalse(a.isFinishing());
        assertFalse(a.shouldFinishAppOnBackPress()); // My Home can take over

        SectionHandler.initSections(a, SectionTable.parseSections("{\"sections\":[{\"id\":1,\"label\":\"News\",\"type\":\"list\"}]}"));
        assertTrue(a.shouldFinishAppOnBackPress());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
