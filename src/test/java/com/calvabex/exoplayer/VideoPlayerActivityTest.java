package com.calvabex.exoplayer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;

import com.calvabex.AppRun;
import com.calvabex.ContentRows;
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
    public void videoItemAndVideoSectionPlayInThePlayerButNotOffline() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        ContentRows.open(sfa, 41);
        ContentRows.row(sfa, 3).performClick();
        Intent video = shadowOf(sfa).getNextStartedActivity();
        assertEquals(VideoPlayerActivity.class.getName(), video.getComponent().getClassName());
        VideoPlayerActivity player = AppRun.launch(VideoPlayerActivity.class, video).get();
        assertTrue(AppRun.visibleText(player).contains("Video: Mayor on the new park"));
        StyledPlayerView view = player.findViewById(R.id.videoPlayerView);
        assertEquals("http://localhost:" + AppRun.PORT + "/video/304.m3u8",
                view.getPlayer().getCurrentMediaItem().localConfiguration.uri.toString());

        SectionHandler.NewsSection videoSection = new SectionHandler.NewsSection();
        videoSection.mSectionType = 19;
        videoSection.mLabel = "Evening newscast";
        videoSection.mUrl = "http://localhost:" + AppRun.PORT + "/video/601.m3u8";
        SectionHandler.loadSection(videoSection, true);
        video = shadowOf(sfa).getNextStartedActivity();
        assertEquals("Evening newscast", video.getStringExtra(VideoPlayerActivity.VIDEO_TITLE));
        assertEquals(videoSection.mUrl, video.getStringExtra(VideoPlayerActivity.VIDEO_URL));

        shadowOf((ConnectivityManager) sfa.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        ContentRows.row(sfa, 3).performClick();
        assertEquals("Device seems to be offline! Please connect to internet.", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(sfa).getNextStartedActivity());
    }
}
