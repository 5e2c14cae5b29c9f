package com.calvabex.audio.players;

import static android.support.v4.media.session.PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;

import com.calvabex.AppRun;
import com.calvabex.audio.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerAdapterTest {
    static MediaMetadataCompat media(String url, boolean live) {
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url).putString("IS_LIVE", String.valueOf(live)).build();
    }

    @Test
    public void sameMediaToggles_newMediaReloads_seeksWhilePausedAreReported_offlineFails() {
        AudioService service = AppRun.bindAudioService();
        MediaPlayerAdapter adapter = ReflectionHelpers.getField(service, "mMediaPlayerAdapter");
        MediaControllerCompat session = ((MediaSessionCompat) ReflectionHelpers.getField(service, "mSession")).getController();
        adapter.playFromMedia(media("http://h/episode.mp3", false), null);
        AppRun.idle(100);
        PlaybackStateCompat state = session.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertEquals(2, state.getCustomActions().size());   // on demand: 10-second skips, next/previous
        assertTrue((state.getActions() & ACTION_SKIP_TO_NEXT) != 0);
        MediaPlayer player = ReflectionHelpers.getField(adapter, "mMediaPlayer");

        adapter.playFromMedia(media("http://h/episode.mp3", false), null);
        assertEquals(PlaybackStateCompat.STATE_PAUSED, session.getPlaybackState().getState());
        adapter.seekTo(30000);
        assertEquals(30000, session.getPlaybackState().getPosition());
        adapter.playFromMedia(media("http://h/episode.mp3", false), null);
        assertEquals(PlaybackStateCompat.STATE_PLAYING, session.getPlaybackState().getState());
        assertEquals(30000, session.getPlaybackState().getPosition());
        assertSame(player, ReflectionHelpers.getField(adapter, "mMediaPlayer"));

        adapter.playFromMedia(media("http://h/live.mp3", true), null);
        AppRun.idle(100);
        state = session.getPlaybackState();
        assertEquals(PlaybackStateCompat.STATE_PLAYING, state.getState());
        assertNotSame(player, ReflectionHelpers.getField(adapter, "mMediaPlayer"));
        assertTrue(state.getCustomActions().isEmpty());   // live
        assertEquals(0, state.getActions() & ACTION_SKIP_TO_NEXT);

        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        adapter.playFromMedia(media("http://h/other.mp3", false), null);
        assertEquals(PlaybackStateCompat.STATE_ERROR, session.getPlaybackState().getState());
    }
}
