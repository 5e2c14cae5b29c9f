/*
 * Drives the audio service through the running app: Listen Live starting with the app in the mini
 * player, a favourite station starting instead, and a preroll ad holding back the stream. The
 * state is read from the shared AudioPlayerViewModel, from the mini player's text views, and
 * through reflection from the service's private session and media player adapter.
 */
package com.calvabex.audio;

import static com.calvabex.AppRun.*;
import static org.junit.Assert.*;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.*;

import com.calvabex.activity.*;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.*;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.*;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    /**
     * True only while the model reports playing and the current metadata's title equals the given
     * title, so a paused stream or an ad playing under another title both fail it.
     */
    public static boolean playing(String title) {
        AudioPlayerViewModel vm = AudioPlayerViewModel.getInstance();
        return vm.isPlaying() && title.equals(vm.getCurrentMediaMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE));
    }

    @Test
    public void listenLivePlaysInTheMiniPlayerAndTogglesPause() throws Exception {
        SectionFrontActivity sfa = start(); // the radio starts with the app: no favourite station, so Listen Live
        // Waits for both the model and the mini player's label, since the label is updated apart
        // from the model.
        assertTrue(waitUntil(() -> playing("Listen Live") && text(sfa, R.id.miniPlayerState).equals("Live"), 5000));
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().endsWith("/audio/live.mp3"));
        assertEquals("Listen Live", text(sfa, R.id.miniPlayerTitle));
        MiniAudioPlayerFragment mini = (MiniAudioPlayerFragment) sfa.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        sfa.findViewById(R.id.radioSection).performClick();
        assertTrue(waitUntil(() -> text(sfa, R.id.miniPlayerState).equals("Paused"), 3000));
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        // Pausing leaves the mini player expanded, and the expand button then collapses it.
        assertTrue(mini.isExpanded());
        sfa.findViewById(R.id.miniPlayerExpand).performClick();
        assertFalse(mini.isExpanded());
        sfa.findViewById(R.id.radioSection).performClick();
        assertTrue(waitUntil(() -> playing("Listen Live") && text(sfa, R.id.miniPlayerState).equals("Live"), 3000));
    }

    @Test
    public void theFavouriteStationStartsWithTheApp() throws Exception {
        UserPrefs.setFavoriteStationIds("102");
        start();
        assertTrue(waitUntil(() -> playing("WCVB Classic Rock"), 5000));
    }

    @Test
    public void prerollAdsPlayBeforeTheStream() throws Exception {
        SectionFrontActivity sfa = start();
        assertTrue(waitUntil(() -> playing("Listen Live"), 5000)); // started with the app, before the ad tag
        // The session is private to the service, so reflection gives a controller whose stop ends
        // the app-start playback before the ad tag is set.
        MediaControllerCompat session = ((MediaSessionCompat) getField(audioService, "mSession")).getController();
        session.getTransportControls().stop();
        assertTrue(waitUntil(() -> !AudioPlayerViewModel.getInstance().isPlaying(), 3000));
        // Setting the preroll URL on the live section means the next play first requests the ad
        // tag, which is why the state stays CONNECTING.
        SectionHandler.getLiveAudioSection().mPrerollAdUrl = BASE + "/ads/preroll.xml";
        MediaPlayerAdapter player = getField(audioService, "mMediaPlayerAdapter");
        sfa.findViewById(R.id.radioSection).performClick();
        idle(1000);
        // the ad request holds the stream back; IMA plays a video ad, closed before its end
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, session.getPlaybackState().getState());
        // Calls the adapter as IMA would to start a video ad, which starts VideoAdPlayer; pressing
        // back there closes the ad before its end, and the stream stays stopped.
        player.playVideoAd(new AdMediaInfo("http://h/ad.mp4"), "");
        launch(VideoAdPlayer.class, waitForStarted(VideoAdPlayer.class)).get().onBackPressed();
        idle(500);
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        // played again: a new preroll, an audio ad this time, then the stream
        sfa.findViewById(R.id.miniPlayerPlayPause).performClick();
        idle(500);
        player.playAudioAd(new AdMediaInfo("http://h/ad.mp3"));
        assertTrue(waitUntil(() -> playing("Advertisement"), 3000));
        // Firing the shadow MediaPlayer's completion listener ends the audio ad, after which the
        // live stream plays.
        Shadows.shadowOf((MediaPlayer) getField(player, "mMediaPlayer")).invokeCompletionListener();
        assertTrue(waitUntil(() -> playing("Listen Live"), 3000));
    }
}
