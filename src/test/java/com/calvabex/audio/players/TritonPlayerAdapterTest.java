package com.calvabex.audio.players;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvabex.AppRun;
import com.calvabex.audio.AudioService;
import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class TritonPlayerAdapterTest {
    @Test
    public void playerStatesMapToSessionStates_sameStationToggles() {
        AudioService service = AppRun.bindAudioService();
        MediaControllerCompat session = ((MediaSessionCompat) ReflectionHelpers.getField(service, "mSession")).getController();
        TritonPlayerAdapter adapter = new TritonPlayerAdapter(service, ReflectionHelpers.getField(service, "mListener"));
        MediaMetadataCompat station = new MediaMetadataCompat.Builder(MediaPlayerAdapterTest.media("http://h/kcvx.m3u8", true))
                .putString("MOUNT", "KCVXFM").putString("BROADCASTER", "Calvabex").build();
        adapter.playFromMedia(station, null);
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, session.getPlaybackState().getState());
        AppRun.idle(100);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        adapter.playFromMedia(station, null);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());

        TritonPlayer player = ReflectionHelpers.getField(adapter, "mMediaPlayer");
        int[][] mapping = {{201, PlaybackStateCompat.STATE_CONNECTING}, {202, PlaybackStateCompat.STATE_ERROR},
                {203, PlaybackStateCompat.STATE_PLAYING}, {205, PlaybackStateCompat.STATE_STOPPED},
                {206, PlaybackStateCompat.STATE_PAUSED}, {204, PlaybackStateCompat.STATE_NONE}};
        for (int[] m : mapping) {
            adapter.onStateChanged(player, m[0]);
            assertEquals(m[1], session.getPlaybackState().getState());
        }
        adapter.onStateChanged(new TritonPlayer(RuntimeEnvironment.getApplication(), null), 203);   // another player's
        assertEquals(PlaybackStateCompat.STATE_NONE, session.getPlaybackState().getState());
    }
}
