package com.calvabex.fragments;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.mflib_common.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class AudioSectionFrontFragmentTest {
    @Test
    public void podcasts() throws Exception {
        ShadowLog.stream = System.out;
        ShadowMediaPlayer.setMediaInfoProvider(s -> new ShadowMediaPlayer.MediaInfo(60000, 10));
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100000, 100000, 100000);
        SectionFrontActivity sfa = AppRun.start();
        DiscoverStationsFragmentTest.pick(sfa, "Podcasts");
        AppRun.waitUntil(() -> sfa.getSupportFragmentManager().findFragmentByTag("AudioSectionFrontFragment") != null, 5000);
        AudioSectionFrontFragment f = (AudioSectionFrontFragment) sfa.getSupportFragmentManager().findFragmentByTag("AudioSectionFrontFragment");
        AppRun.idle(500);
        System.out.println("DBG f=" + f + " text=" + AppRun.visibleText(sfa));
        f.getView().findViewById(R.id.tvPlayLatest).performClick();
        boolean p = AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying(), 5000);
        System.out.println("DBG playing=" + p + " url=" + AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl() + " text=" + AppRun.visibleText(sfa));
        RecyclerView rv = f.getRecyclerView();
        View row = rv.getChildAt(1);
        row.findViewById(R.id.ivEpisodeDownload).performClick();
        AppRun.idle(1000);
        System.out.println("DBG after dl text=" + AppRun.visibleText(sfa));
        System.out.println("DBG " + AudioDownloadsModel.getInstance().getDownloadsList().size());
    }
}
