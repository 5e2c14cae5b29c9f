package com.calvabex.fragments;

import static org.junit.Assert.*;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.database.SectionTable;
import com.calvabex.mflib_common.R;
import com.calvabex.model.SectionContentModel;
import com.calvabex.utils.SectionHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class SettingsPageFragmentTest {
    /** Static state an earlier test may leave: a shown section, playing audio, a home page (on once seen). */
    @Before
    public void reset() {
        ReflectionHelpers.setStaticField(SectionHandler.class, "mShowHomePage", false);
        SectionContentModel.getInstance().destroy();
        AudioPlayerViewModel.getInstance().deleteObservers();
        AudioPlayerViewModel.getInstance().setMediaMetadata(null);
    }

    static ListView openMenu(SectionFrontActivity a) {
        a.findViewById(R.id.sectionSelector_button).performClick();
        AppRun.idle(200);
        return (ListView) a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT")
                .getChildFragmentManager().getFragments().get(0).getView();
    }

    @Test
    public void menuLoadsThePickedSectionAndCloses() throws Exception {
        SectionFrontActivity a = AppRun.start();
        View header = a.findViewById(R.id.headerLayout);
        ListView menu = openMenu(a);
        assertEquals(View.GONE, header.getVisibility());
        assertEquals("[News] Local", menu.getItemAtPosition(3).toString());
        menu.performItemClick(null, 2, 2); // News
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("State budget talks resume"), 5000));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertEquals(View.VISIBLE, header.getVisibility());
        assertEquals("News", ((TextView) a.findViewById(R.id.sectionName)).getText().toString());

        openMenu(a);
        a.findViewById(R.id.btnCloseSettings).performClick();
        AppRun.idle(200);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertEquals(View.VISIBLE, header.getVisibility());
        a.findViewById(R.id.appIcon).performClick(); // no home page or My Home shown yet: the default section
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("City council approves new riverside park"), 5000));
    }

    @Test
    public void backClosesAnOverlayFirstAndFinishesWhenNothingTakesOver() throws Exception {
        SectionFrontActivity a = AppRun.start();
        openMenu(a);
        a.onBackPressed();
        a.showAboutFragment();
        AppRun.idle(200);
        a.onBackPressed();
        AppRun.idle(200);
        assertNull(a.getSupportFragmentManager().findFragmentByTag("SETTINGS_PAGE_FRAGMENT"));
        assertNull(a.getSupportFragmentManager().findFragmentByTag("ABOUT_PAGE_FRAGMENT"));
        assertFalse(a.isFinishing());
        assertFalse(a.shouldFinishAppOnBackPress()); // My Home can take over

        SectionHandler.initSections(a, SectionTable.parseSections("{\"sections\":[{\"id\":1,\"label\":\"Top Stories\",\"type\":\"list\"}]}"));
        assertTrue(a.shouldFinishAppOnBackPress());
        a.onBackPressed();
        assertTrue(a.isFinishing());
    }
}
