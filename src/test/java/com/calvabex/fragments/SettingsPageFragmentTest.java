package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;

import android.view.View;

import com.calvabex.AppRun;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageFragmentTest {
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
