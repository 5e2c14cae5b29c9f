package com.calvabex.fragments;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.HomeSectionModel;
import com.calvabex.timeline.TimeLineHelper;
import com.calvabex.utils.SectionHandler;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

/** The publisher's other sections (sections_home.json): a phone home page and no My Home, so a timeline. */
@RunWith(RobolectricTestRunner.class)
public class HomePageFragmentTest {
    SectionFrontActivity a;

    void start() throws Exception {
        new SettingsPageFragmentTest().reset();
        AppRun.server();
        AppRun.bindAudioService();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        Intent next = AppRun.waitForStarted(SectionFrontActivity.class);
        SectionTable.getInstance().setSections(SectionTable.parseSections(new String(Files.readAllBytes(
                Paths.get("stubs/data/sections_home.json"))).replace("{base}", "http://localhost:" + AppRun.PORT)));
        a = AppRun.launch(SectionFrontActivity.class, next).get();
        AppRun.idle(1000);
    }

    @After
    public void homePageOff() {
        new SettingsPageFragmentTest().reset();
    }

    boolean shown(int id) {
        return a.findViewById(id) != null && a.findViewById(id).isShown();
    }

    @Test
    public void homePageShowsItsSectionsStoriesAndTheTooltipTwice() throws Exception {
        start();
        TextView name = a.findViewById(R.id.sectionName);
        assertEquals("Home", name.getText().toString());
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("City council approves new riverside park"), 5000));
        HomeSectionModel home = HomeSectionModel.getInstance();
        assertTrue(AppRun.waitUntil(() -> home.getStories(home.getLiveTvSection()) != null, 5000));
        assertEquals("Channel 7 News Live", home.getStories(home.getLiveTvSection()).get(0).getTitle());

        assertFalse(shown(R.id.toolTip_container));
        for (int id : new int[]{1, 41, 5}) {
            SectionHandler.loadSection(SectionHandler.getSection(id), true);
            assertEquals(id != 5, shown(R.id.toolTip_container));
            AppRun.idle(1000);
            assertFalse(shown(R.id.toolTip_container));
        }
        a.findViewById(R.id.appIcon).performClick();
        assertEquals("Home", name.getText().toString());
        assertFalse(shown(R.id.lastUpdated));
    }

    @Test
    public void timelineAsksForSectionsThenShowsTheirStories() throws Exception {
        start();
        SectionHandler.loadSection(SectionHandler.getSection(TimeLineHelper.TIMELINE_SECTION_ID), true);
        assertTrue(AppRun.waitUntil(() -> shown(R.id.selectTimelineSections), 5000));
        assertTrue(shown(R.id.timeline_settings));
        a.findViewById(R.id.selectTimelineSections).performClick();
        AppRun.idle(200);
        DialogFragment settings = (DialogFragment) a.getSupportFragmentManager().findFragmentByTag("TimelineSettingsFragment");
        ListView sections = settings.getDialog().findViewById(R.id.timelineSectionsList);
        sections.setItemChecked(0, true); // Top Stories
        sections.setItemChecked(1, true); // Local
        settings.getDialog().findViewById(R.id.btnTimelineDone).performClick();
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("Library extends weekend hours"), 5000));
        List<String> text = AppRun.visibleText(a); // each story with its section's name
        assertEquals("Top Stories", text.get(text.lastIndexOf("City council approves new riverside park") + 1));
        assertEquals("Local", text.get(text.indexOf("Library extends weekend hours") + 1));
        assertTrue(((TextView) a.findViewById(R.id.lastUpdated)).getText().toString().startsWith("Updated: "));
    }
}
