package com.calvabex.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.widget.TextView;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.fragments.MiniAudioPlayerFragment;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {

    private static String text(SectionFrontActivity sfa, int id) {
        return ((TextView) sfa.findViewById(id)).getText().toString();
    }

    private static String title() {
        return AudioPlayerViewModel.getInstance().getCurrentMediaMetadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE);
    }

    @Test
    public void listenLivePlaysInTheMiniPlayerAndTogglesPause() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        sfa.findViewById(R.id.radioSection).performClick();
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying(), 5000));
        assertTrue(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl().endsWith("/audio/live.mp3"));
        AppRun.waitUntil(() -> text(sfa, R.id.miniPlayerState).equals("Live"), 2000);
        assertEquals("Listen Live", text(sfa, R.id.miniPlayerTitle));
        assertEquals("Live", text(sfa, R.id.miniPlayerState));
        MiniAudioPlayerFragment mini = (MiniAudioPlayerFragment) sfa.getSupportFragmentManager()
                .findFragmentById(R.id.common_audio_player_fragment_container);
        assertTrue(mini.isExpanded());
        sfa.findViewById(R.id.miniPlayerExpand).performClick();
        assertFalse(mini.isExpanded());

        sfa.findViewById(R.id.radioSection).performClick();
        assertTrue(AppRun.waitUntil(() -> text(sfa, R.id.miniPlayerState).equals("Paused"), 3000));
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
    }

    @Test
    public void prerollAdsPlayBeforeTheStream() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        SectionHandler.getLiveAudioSection().mPrerollAdUrl = "http://localhost:" + AppRun.PORT + "/ads/preroll.xml";
        AudioService service = ReflectionHelpers.getStaticField(AppRun.class, "audioService");
        MediaPlayerAdapter player = ReflectionHelpers.getField(service, "mMediaPlayerAdapter");
        MediaSessionCompat session = ReflectionHelpers.getField(service, "mSession");
        sfa.findViewById(R.id.radioSection).performClick();
        AppRun.idle(1000);
        // IMA holds the stream back while it fetches the ad; it then asks for a video ad
        assertEquals(PlaybackStateCompat.STATE_CONNECTING, session.getController().getPlaybackState().getState());
        player.playVideoAd(new AdMediaInfo("http://localhost:" + AppRun.PORT + "/ads/video.mp4"), "");
        Intent ad = AppRun.waitForStarted(VideoAdPlayer.class);
        AppRun.launch(VideoAdPlayer.class, ad).get().onBackPressed();
        AppRun.idle(500);
        assertFalse(AudioPlayerViewModel.getInstance().isPlaying());
        assertEquals("Listen Live", title());

        // played again: a new preroll, an audio ad this time, then the stream
        sfa.findViewById(R.id.miniPlayerPlayPause).performClick();
        AppRun.idle(500);
        player.playAudioAd(new AdMediaInfo("http://localhost:" + AppRun.PORT + "/ads/audio.mp3"));
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying() && "Advertisement".equals(title()), 3000));
        shadowOf((MediaPlayer) ReflectionHelpers.getField(player, "mMediaPlayer")).invokeCompletionListener();
        assertTrue(AppRun.waitUntil(() -> AudioPlayerViewModel.getInstance().isPlaying() && "Listen Live".equals(title()), 3000));
    }
}
