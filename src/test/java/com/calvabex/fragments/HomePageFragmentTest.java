/*
 * Checks the home screens under the running app: the home page with its stories, live TV feed and
 * a tooltip that shows for a while on some section changes, the timeline that asks for sections
 * and then lists their stories, and My Home with its editor. Each test starts from a section
 * configuration and reads visible text through AppRun helpers.
 */
package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;

import android.widget.ListView;

import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/** Home screens; the home page and timeline from the other sections (a phone home page, no My Home). */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {
    SectionFrontActivity a;

    /**
     * A view counts as shown only if it exists and it and its parents are visible.
     */
    boolean shown(int id) {
        return a.findViewById(id) != null && a.findViewById(id).isShown();
    }

    @Test
    public void homePageShowsItsSectionsStoriesAndTheTooltipTwice() throws Exception {
        // Starts with a section list that has a home page.
        a = start("sections_home.json").get();
        assertEquals("Home", text(a, R.id.sectionName));
        assertTrue(shows(a, "City council approves new riverside park"));
        var home = HomeSectionModel.getInstance(); // live TV: its feed's streams, with their time
        assertTrue(AppRun.waitUntil(() -> home.getStories(home.getLiveTvSection()) != null, 5000));
        assertEquals("Channel 7 News Live", home.getStories(home.getLiveTvSection()).get(0).getTitle());
        // Loading the home page stored a last-update time for section 6.
        assertTrue(SectionTable.getInstance().getLastUpdated(6) > 0);

        assertFalse(shown(R.id.toolTip_container));
        // Sections 1 and 41 show the tooltip and section 5 does not. After three seconds of
        // main-looper time, it is hidden in each case.
        for (int id : new int[]{1, 41, 5}) {
            SectionHandler.loadSection(SectionHandler.getSection(id), true);
            assertEquals(id != 5, shown(R.id.toolTip_container));
            ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS);
            assertFalse(shown(R.id.toolTip_container));
        }
        // The logo returns to Home, where the last-updated line is hidden.
        a.findViewById(R.id.appIcon).performClick();
        assertEquals("Home", text(a, R.id.sectionName));
        assertFalse(shown(R.id.lastUpdated));
    }

    @Test
    public void timelineAsksForSectionsThenShowsTheirStories() throws Exception {
        a = start("sections_home.json").get();
        // The timeline opens with its section picker until sections are chosen.
        SectionHandler.loadSection(SectionHandler.getSection(TimeLineHelper.TIMELINE_SECTION_ID), true);
        assertTrue(AppRun.waitUntil(() -> shown(R.id.selectTimelineSections), 5000));
        assertTrue(shown(R.id.timeline_settings));
        a.findViewById(R.id.selectTimelineSections).performClick();
        AppRun.idle(200);
        var settings = ((DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TimelineSettingsFragment")).getDialog();
        ListView sections = settings.findViewById(R.id.timelineSectionsList);
        // Checking the first two list items picks Top Stories and Local; Done then loads their
        // stories.
        sections.setItemChecked(0, true); // Top Stories
        sections.setItemChecked(1, true); // Local
        settings.findViewById(R.id.btnTimelineDone).performClick();
        assertTrue(shows(a, "Library extends weekend hours"));
        var text = AppRun.visibleText(a); // each story with its section's name
        // In the visible text, each story's title is followed by its section's name.
        assertEquals("Top Stories", text.get(text.lastIndexOf("City council approves new riverside park") + 1));
        assertTrue(text(a, R.id.lastUpdated).startsWith("Updated: "));
    }

    @Test
    public void myHomeShowsTheChosenSectionsAndItsEditorSavesTheChoice() throws Exception {
        // Starts with the default section configuration, where the section of type 17 is My Home.
        a = start(null).get();
        SectionHandler.loadSection(SectionHandler.findSectionByType(17), true);
        assertTrue(shows(a, "City council approves new riverside park"));
        assertEquals("My Home", text(a, R.id.sectionName));

        a.findViewById(R.id.btnEditMyHome).performClick();
        AppRun.idle(300);
        var edit = ((DialogFragment) a.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer)
                .getChildFragmentManager().findFragmentByTag("MyHomeEditPageFragment")).getDialog();
        RecyclerView rows = edit.findViewById(R.id.recyclerView);
        // Adapter position 1 is the first chosen section, Top Stories; its button removes it, and
        // Done saves the remaining IDs "4,41".
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivAddRemoveButton).performClick(); // Top Stories
        edit.findViewById(R.id.btnEditDone).performClick();
        assertTrue(shows(a, "State budget talks resume"));
        assertEquals("4,41", UserPrefs.getMyHomeSectionIds());

        // After another section, the logo goes to My Home rather than the first section.
        SectionHandler.loadSection(SectionHandler.getSection(1), true);
        AppRun.idle(500);
        a.findViewById(R.id.appIcon).performClick(); // the logo goes back to My Home
        assertEquals("My Home", text(a, R.id.sectionName));
    }
}
