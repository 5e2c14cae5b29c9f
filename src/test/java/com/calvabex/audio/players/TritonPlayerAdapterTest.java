/*
 * Checks TritonPlayerAdapter against the same session used by MediaPlayerAdapterTest: Triton
 * player state codes become session states, events from another player object are ignored, and a
 * station plays again after a stop or after an offline switch. It reuses the static service and
 * the state() and media() helpers.
 */
package com.calvabex.audio.players;

import static com.calvabex.audio.players.MediaPlayerAdapterTest.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.AppRun;
import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TritonPlayerAdapterTest {
    /**
     * A live media item with the mount and broadcaster fields set.
     */
    static MediaMetadataCompat station(String url) {
        return new MediaMetadataCompat.Builder(media(url, true)).putString("MOUNT", "KCVXFM").putString("BROADCASTER", "Calvabex").build();
    }

    @Test
    public void playerStatesMapToSessionStates() {
        service = AppRun.bindAudioService();
        // The adapter is built directly on the service's private listener, so its state changes
        // reach the same session that state() reads.
        TritonPlayerAdapter adapter = new TritonPlayerAdapter(service, getField(service, "mListener"));
        adapter.playFromMedia(station("http://h/k.m3u8"), null);
        AppRun.idle(100);
        String seen = state();
        TritonPlayer player = getField(adapter, "mMediaPlayer");
        // Following the expected string, 201 gives 8, 202 gives 7, 203 gives 3, 205 gives 1, 206
        // gives 2 and 204 gives 0. A state other than playing is reported at position 0.
        for (int s : new int[]{201, 202, 203, 205, 206, 204}) {
            adapter.onStateChanged(player, s);
            seen += state();
        }
        adapter.onStateChanged(new TritonPlayer(service, null), 203);   // not its player: dropped
        assertEquals("3 8@0 7@0 3 1@0 2@0 0@0 0@0 ", seen + state());
    }

    @Test
    public void aStoppedStationAndOneLeftForAnOfflineSwitchPlayAgain() {
        service = AppRun.bindAudioService();
        TritonPlayerAdapter adapter = new TritonPlayerAdapter(service, getField(service, "mListener"));
        adapter.playFromMedia(station("http://h/a.m3u8"), null);
        AppRun.idle(100);
        // After onStop, a request for the same station starts it again rather than toggling it.
        adapter.onStop();
        adapter.playFromMedia(station("http://h/a.m3u8"), null);
        AppRun.idle(100);
        assertTrue(adapter.isPlaying());

        ConnectivityManager cm = service.getSystemService(ConnectivityManager.class);
        // Kept so the network can be restored after the offline attempt.
        NetworkInfo network = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        // The switch to station b fails offline; station a is then requested again once the
        // network is back, and it plays.
        adapter.playFromMedia(station("http://h/b.m3u8"), null);
        shadowOf(cm).setActiveNetworkInfo(network);
        adapter.playFromMedia(station("http://h/a.m3u8"), null);
        AppRun.idle(100);
        assertTrue(adapter.isPlaying());
    }
}
