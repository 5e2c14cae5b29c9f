package com.calvabex.audio;

import static org.junit.Assert.*;

import android.support.v4.media.MediaMetadataCompat;
import android.util.Log;
import android.view.View;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.mflib_common.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    @Before
    public void streams() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 10));
    }

    @Test
    public void listenLive() throws Exception {
        ShadowLog.stream = System.out;
        SectionFrontActivity sfa = AppRun.start();
        boolean mini = AppRun.waitUntil(() -> sfa.findViewById(R.id.miniAudioPlayer) != null, 5000);
        System.out.println("mini=" + mini + " text=" + AppRun.visibleText(sfa));
        AudioPlayerViewModel vm = AudioPlayerViewModel.getInstance();
        System.out.println("url=" + vm.getNowPlayingAudioUrl() + " playing=" + vm.isPlaying());
        sfa.findViewById(R.id.radioSection).performClick();
        boolean p = AppRun.waitUntil(vm::isPlaying, 40000);
        System.out.println("playing=" + p + " url=" + vm.getNowPlayingAudioUrl() + " text=" + AppRun.visibleText(sfa));
        sfa.findViewById(R.id.radioSection).performClick();
        AppRun.idle(1000);
        System.out.println("playing=" + vm.isPlaying() + " text=" + AppRun.visibleText(sfa));
    }
}
