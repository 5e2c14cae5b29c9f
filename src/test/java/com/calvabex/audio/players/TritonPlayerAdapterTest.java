package com.calvabex.audio.players;

import static com.calvabex.audio.players.MediaPlayerAdapterTest.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.support.v4.media.MediaMetadataCompat;

import com.calvabex.AppRun;
import com.tritondigital.player.TritonPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TritonPlayerAdapterTest {
    @Test
    public void playerStatesMapToSessionStates() {
        service = AppRun.bindAudioService();
        TritonPlayerAdapter adapter = new TritonPlayerAdapter(service, getField(service, "mListener"));
        adapter.playFromMedia(new MediaMetadataCompat.Builder(media("http://h/k.m3u8", true))
                .putString("MOUNT", "KCVXFM").putString("BROADCASTER", "Calvabex").build(), null);
        AppRun.idle(100);
        String seen = state();
        TritonPlayer player = getField(adapter, "mMediaPlayer");
        for (int s : new int[]{201, 202, 203, 205, 206, 204}) {
            adapter.onStateChanged(player, s);
            seen += state();
        }
        adapter.onStateChanged(new TritonPlayer(service, null), 203);   // not its player: dropped
        assertEquals("3 8@0 7@0 3 1@0 2@0 0@0 0@0 ", seen + state());
    }
}
