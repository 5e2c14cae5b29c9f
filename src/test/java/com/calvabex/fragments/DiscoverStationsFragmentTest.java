/*
 * Checks the Stations section: it lists the stations, a favourite tap stores the station's ID, and
 * a row tap plays the station through TritonPlayerAdapter. pick() also serves
 * AudioSectionFrontFragmentTest for reaching Podcasts.
 */
package com.calvabex.fragments;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;

import android.widget.*;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.players.TritonPlayerAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class DiscoverStationsFragmentTest {
    /** Picks a section from the menu. */
    static void pick(SectionFrontActivity sfa, String label) {
        // Every menu item whose label matches is clicked, with a null view and the position as its
        // ID; the idle then lets the section load.
        ListView list = openMenu(sfa);
        for (int i = 0; i < list.getCount(); i++) {
            if (((SectionHandler.NewsSection) list.getItemAtPosition(i)).mLabel.equals(label)) list.performItemClick(null, i, i);
        }
        idle(500);
    }

    @Test
    public void stationsSectionListsTheStationsAndPlaysOneOnTriton() throws Exception {
        SectionFrontActivity sfa = start();
        pick(sfa, "Stations");
        RecyclerView rows = sfa.getSupportFragmentManager().findFragmentByTag("DiscoverStationsFragment")
                .requireView().findViewById(R.id.stationsList);
        // Waits for both station rows to be laid out before reading them.
        assertTrue(waitUntil(() -> rows.getChildCount() == 2, 5000));
        assertEquals("KCVX 101.5", ((TextView) rows.getChildAt(0).findViewById(R.id.stationName)).getText().toString());
        // Favouriting the second station stores "102" as the favourite IDs.
        rows.getChildAt(1).findViewById(R.id.stationFavorite).performClick();
        assertEquals("102", UserPrefs.getFavoriteStationIds());
        rows.getChildAt(0).performClick();
        assertTrue(waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying(), 5000));
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().endsWith("/streams/kcvx.m3u8"));
        // The service's private playback field shows the station went to the Triton adapter.
        assertTrue(ReflectionHelpers.getField(audioService, "mPlayback") instanceof TritonPlayerAdapter);
    }
}
