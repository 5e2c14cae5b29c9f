/*
 * Checks that a video story row and a video-type section both open VideoPlayerActivity with the
 * right stream, and that a tap while offline only shows a toast. The intents are read from the
 * section front's shadow rather than by switching activities.
 */
package com.calvabex.exoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {
    @Test
    public void videoItemAndVideoSectionPlayButNotOffline() throws Exception {
        String url = AppRun.BASE + "/video/";
        SectionFrontActivity sfa = AppRun.start();
        AppSteps.open(sfa, 41);
        AppSteps.row(sfa, 3).performClick();
        // Builds the activity from the intent the row click started, so the title and stream come
        // from that intent.
        VideoPlayerActivity player = AppRun.launch(VideoPlayerActivity.class, shadowOf(sfa).getNextStartedActivity()).get();
        assertTrue(AppRun.visibleText(player).contains("Video: Mayor on the new park"));
        // Reads the URI of the media item loaded into the ExoPlayer behind the player view.
        assertEquals(url + "304.m3u8", ((StyledPlayerView) player.findViewById(R.id.videoPlayerView)).getPlayer()
                .getCurrentMediaItem().localConfiguration.uri.toString());

        // A section of type 19 is loaded as a video: it starts VideoPlayerActivity with its label
        // and URL as extras.
        SectionHandler.NewsSection videoSection = new SectionHandler.NewsSection();
        videoSection.mSectionType = 19;
        videoSection.mLabel = "Evening newscast";
        videoSection.mUrl = url + "601.m3u8";
        SectionHandler.loadSection(videoSection, true);
        Intent video = shadowOf(sfa).getNextStartedActivity();
        assertEquals("Evening newscast", video.getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
        assertEquals(videoSection.mUrl, video.getStringExtra(VideoPlayerActivity.VIDEO_URL));

        // With no active network, a row tap shows the offline toast and starts no activity.
        shadowOf(sfa.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        AppSteps.row(sfa, 3).performClick();
        assertEquals("Device seems to be offline! Please connect to internet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sfa).getNextStartedActivity());
    }
}
