package com.calvabex.audio;

import static org.junit.Assert.assertTrue;

import com.calvabex.AppRun;
import com.calvabex.utils.UserPrefs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AudioAutoStartHelperTest {
    @Test
    public void theFavouriteStationStartsWithTheApp() throws Exception {
        UserPrefs.setLiveAudioAutoPlayDailogShown(true);
        UserPrefs.setLiveAudioAutoPlayEnabled(true);
        UserPrefs.setFavoriteStationIds("102");
        AppRun.start();
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying(), 5000));
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().endsWith("/streams/wcvb.mp3"));
    }
}
