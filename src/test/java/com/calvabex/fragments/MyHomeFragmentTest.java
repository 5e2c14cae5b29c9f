package com.calvabex.fragments;

import static org.junit.Assert.*;

import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MyHomeFragmentTest {
    @Test
    public void myHomeShowsTheChosenSectionsAndItsEditorSavesTheChoice() throws Exception {
        new SettingsPageFragmentTest().reset();
        SectionFrontActivity a = AppRun.start();
        TextView name = a.findViewById(R.id.sectionName);
        SectionHandler.loadSection(SectionHandler.findSectionByType(17), true);
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("City council approves new riverside park"), 5000));
        assertEquals("My Home", name.getText().toString());

        a.findViewById(R.id.btnEditMyHome).performClick();
        AppRun.idle(300);
        MyHomeEditPageFragment edit = (MyHomeEditPageFragment) a.getSupportFragmentManager()
                .findFragmentById(R.id.sfHomePageFragmentContainer).getChildFragmentManager().getFragments().get(0);
        RecyclerView rows = edit.getDialog().findViewById(R.id.recyclerView);
        rows.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.ivAddRemoveButton).performClick(); // Top Stories
        edit.getDialog().findViewById(R.id.btnEditDone).performClick();
        assertTrue(AppRun.waitUntil(() -> AppRun.visibleText(a).contains("State budget talks resume"), 5000));
        assertFalse(AppRun.visibleText(a).contains("City council approves new riverside park"));
        assertEquals("4,41", UserPrefs.getMyHomeSectionIds());

        SectionHandler.loadSection(SectionHandler.getSection(1), true);
        AppRun.idle(500);
        a.findViewById(R.id.appIcon).performClick(); // the logo goes back to My Home
        assertEquals("My Home", name.getText().toString());
    }
}
