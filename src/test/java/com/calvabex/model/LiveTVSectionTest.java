/*
 * Runs on a large-screen qualifier and waits for the live TV strip to load its feed and play a
 * channel. While the strip is shown, the home page hides its top padding. The test toggles the
 * strip's full screen, and checks that opening the section selector pauses it and closing the
 * selector resumes it. It then enters picture-in-picture when the user leaves, and closes the
 * strip. The next overlay that closes rebuilds the strip as a new fragment from the feed.
 */
package com.calvabex.model;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageManager;
import android.view.View;

import androidx.test.platform.app.InstrumentationRegistry;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.fragments.SettingsPageFragment;
import com.calvabex.fragments.VideoPlayerStripFragment;
import com.calvabex.mflib_common.R;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The live TV strip on the home page (a tablet shows the sample's home page). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "sw720dp")
public class LiveTVSectionTest {
    /**
     * Opens the section selector overlay and waits for it to settle.
     */
    private static void overlay(SectionFrontActivity sfa) {
        sfa.findViewById(R.id.sectionSelector_button).performClick();
        AppRun.idle(500);
    }

    @Test
    public void stripPlaysTheFeedPausesUnderOverlaysAndCloses() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        assertTrue(AppRun.waitUntil(sfa::isVideoPlayerStripVisible, 10000));
        // The strip's content comes from the live TV feed, which must have been requested from the
        // test server.
        assertTrue(AppRun.server().requests().contains("GET /livetv.json"));
        VideoPlayerStripFragment strip = sfa.getVideoPlayerStripFragment();
        View home = sfa.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer).requireView();
        // While the strip is shown, the home page hides its top padding, and it shows the padding
        // again once the strip is closed.
        assertEquals(View.GONE, home.findViewById(R.id.topPadding).getVisibility());
        Player player = ((StyledPlayerView) strip.requireView().findViewById(R.id.stripPlayerView)).getPlayer();
        assertEquals(AppRun.BASE + "/livetv/channel7.m3u8", player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());

        View full = strip.requireView().findViewById(com.google.android.exoplayer2.ui.R.id.exo_fullscreen);
        full.performClick();
        assertEquals(View.GONE, sfa.findViewById(R.id.headerLayout).getVisibility());
        full.performClick();
        assertEquals(View.VISIBLE, sfa.findViewById(R.id.headerLayout).getVisibility());

        overlay(sfa);
        // An overlay on top pauses the strip's player, and closing it resumes playback.
        assertFalse(player.getPlayWhenReady());
        SettingsPageFragment.closeSettingsPageFragment(sfa);
        AppRun.idle(1000);
        assertTrue(player.getPlayWhenReady());

        shadowOf(sfa.getPackageManager()).setSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE, true);
        // With the picture-in-picture feature on, the user-leaving callback moves the activity
        // into picture-in-picture while the strip plays.
        InstrumentationRegistry.getInstrumentation().callActivityOnUserLeaving(sfa);
        assertTrue(sfa.isInPictureInPictureMode());

        strip.requireView().findViewById(R.id.ivStripClose).performClick();
        AppRun.idle(500);
        // Closing removes the fragment and clears the activity's reference to it.
        assertNull(sfa.getVideoPlayerStripFragment());
        assertFalse(strip.isAdded());
        assertEquals(View.VISIBLE, home.findViewById(R.id.topPadding).getVisibility());

        // the next overlay to close rebuilds the strip from the feed loaded again
        overlay(sfa);
        SettingsPageFragment.closeSettingsPageFragment(sfa);
        assertTrue(AppRun.waitUntil(() -> sfa.getVideoPlayerStripFragment() != null && sfa.isVideoPlayerStripVisible(), 10000));
        // A new strip fragment is created rather than the closed one being re-added.
        assertNotSame(strip, sfa.getVideoPlayerStripFragment());
    }
}
