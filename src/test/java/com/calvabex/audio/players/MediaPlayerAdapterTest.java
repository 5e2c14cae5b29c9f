/*
 * Checks how MediaPlayerAdapter handles repeated and new media: the same URL toggles pause and
 * play on one player object, a seek while paused is reported at its position, new media builds a
 * new player, and offline playback ends in an error state. Each step appends state() to one
 * string, which is compared once at the end.
 */
package com.calvabex.audio.players;

import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.net.ConnectivityManager;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.*;

import com.calvabex.AppRun;
import com.calvabex.audio.AudioService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class MediaPlayerAdapterTest {
    /**
     * Static so that TritonPlayerAdapterTest, which imports this class's statics, can share
     * state() with its own bound service.
     */
    static AudioService service;

    /**
     * Media ID and URI are both the URL, and IS_LIVE is stored as the string "true" or "false".
     */
    static MediaMetadataCompat media(String url, boolean live) {
        return new MediaMetadataCompat.Builder().putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, url)
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, url).putString("IS_LIVE", "" + live).build();
    }

    /** The session's state (@position unless playing), and whether it offers the 10-second skips and skip to next. */
    static String state() {
        PlaybackStateCompat s = ((MediaSessionCompat) getField(service, "mSession")).getController().getPlaybackState();
        // The position is left out while playing because it keeps moving. For example, paused
        // after seekTo(30000) with custom actions and skip-to-next gives "2@30000+skips+next ".
        return s.getState() + (s.getState() == PlaybackStateCompat.STATE_PLAYING ? "" : "@" + s.getPosition()) + (s.getCustomActions().isEmpty() ? "" : "+skips")
                + ((s.getActions() & PlaybackStateCompat.ACTION_SKIP_TO_NEXT) != 0 ? "+next " : " ");
    }

    @Test
    public void sameMediaToggles_pausedSeekIsReported_newMediaReloads_offlineFails() {
        service = AppRun.bindAudioService();
        MediaPlayerAdapter adapter = getField(service, "mMediaPlayerAdapter");
        adapter.playFromMedia(media("http://h/e.mp3", false), null);
        AppRun.idle(100);
        Object player = getField(adapter, "mMediaPlayer");
        String seen = state();
        // The second request for the same URL pauses, and the third resumes; all three use the
        // player captured above.
        adapter.playFromMedia(media("http://h/e.mp3", false), null);
        adapter.seekTo(30000);
        seen += state();
        adapter.playFromMedia(media("http://h/e.mp3", false), null);
        seen += state();
        assertSame(player, getField(adapter, "mMediaPlayer"));
        // A live URL replaces the player, and its state "3 " carries neither the 10-second skips
        // nor skip to next.
        adapter.playFromMedia(media("http://h/live.mp3", true), null);
        AppRun.idle(100);
        seen += state();
        assertNotSame(player, getField(adapter, "mMediaPlayer"));
        // With no active network, the request for new media ends in state 7 at position 0.
        Shadows.shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        adapter.playFromMedia(media("http://h/other.mp3", false), null);
        // 3 playing, 2 paused, 7 error
        assertEquals("3+skips+next 2@30000+skips+next 3+skips+next 3 7@0+skips+next ", seen + state());
    }
}
