/*
 * Exercises the section menu and Back handling on the section front. The menu hides the header and
 * loads the picked section by position. The app icon falls back to the default section. Back first
 * closes the menu overlay. It finishes the activity once the sections leave no other screen to
 * return to, and otherwise brings up My Home or the configured home page in place of the list.
 * Each part of the Back test uses a fresh activity, so the section history of one part does not
 * leak into the next.
 */
package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;

import com.calvabex.AppRun;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageFragmentTest {
    /**
     * Polls for up to 5 seconds until the list container holds a child, that is, until a section
     * list has been put in it.
     */
    private static boolean listShown(android.app.Activity a) {
        return AppRun.waitUntil(() -> ((ViewGroup) a.findViewById(R.id.sfListFragmentContainer)).getChildCount() > 0, 5000);
    }

    @Test
    public void menuLoadsThePickedSectionAndCloses() throws Exception {
        var a = start(null).get();
        var header = a.findViewById(R.id.headerLayout);
        var menu = openMenu(a);
        assertEquals(View.GONE, header.getVisibility());
        // Menu rows print as their parent section in brackets followed by the label, so row 3 is
        // Local under News.
        assertEquals("[News] Local", menu.getItemAtPosition(3).toString());
        // A null view is passed; position 2 and id 2 pick the News row.
        menu.performItemClick(null, 2, 2); // News
        assertTrue(shows(a, "State budget talks resume"));
        assertEquals("News", text(a, R.id.sectionName));
        assertEquals(View.VISIBLE, header.getVisibility());
        a.findViewById(R.id.appIcon).performClick(); // no home page or My Home shown yet: the default section
        assertTrue(shows(a, "City council approves new riverside park"));
    }

    @Test
    public void backClosesAnOverlayFirstThenBringsUpAHomeScreenOrFinishes() throws Exception {
        var a = start(null).get();
        openMenu(a);
        a.onBackPressed();
        AppRun.idle(200);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertTrue(a.findViewById(R.id.headerLayout).isShown());
        assertFalse(a.isFinishing());
        // After the sections are replaced by a single News list, there is nothing to return to, so
        // Back finishes the app.
        SectionHandler.initSections(a, SectionTable.parseSections("{\"sections\":[{\"id\":1,\"label\":\"News\",\"type\":\"list\"}]}"));
        assertTrue(a.shouldFinishAppOnBackPress());
        a.onBackPressed();
        assertTrue(a.isFinishing());

        var b = start(null).get();
        // Position 1 is My Home and position 0 is Top Stories, so My Home is the screen Back
        // should return to.
        openMenu(b).performItemClick(null, 1, 1); // My Home, then Top Stories again: Back brings My Home up
        assertTrue(AppRun.waitUntil(() -> "My Home".equals(text(b, R.id.sectionName)), 5000));
        openMenu(b).performItemClick(null, 0, 0);
        assertTrue(listShown(b)); // its load is done: no late load puts the list back after Back
        assertTrue(shows(b, "City council approves new riverside park"));
        b.onBackPressed();
        AppRun.idle(500);
        assertFalse(b.isFinishing());
        assertEquals("My Home", text(b, R.id.sectionName));
        // Back leaves the list container empty because My Home is shown in place of the list.
        assertEquals(0, ((ViewGroup) b.findViewById(R.id.sfListFragmentContainer)).getChildCount());

        // This activity starts from a sections config with a home page, which Back brings up the
        // same way.
        var home = start("sections_home.json").get(); // the home page comes up in the same way
        SectionHandler.loadSection(SectionHandler.getSection(41), true);
        assertTrue(listShown(home));
        assertTrue(shows(home, "Library extends weekend hours"));
        home.onBackPressed();
        AppRun.idle(500);
        assertFalse(home.isFinishing());
        assertEquals("Home", text(home, R.id.sectionName));
    }
}
