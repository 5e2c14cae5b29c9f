package com.calvabex.audio;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;

/**
 * What a player reports to the service that owns it (AudioService): state changes, completion,
 * Triton hand-over, Triton cue points and IMA ad start/end.
 */
public interface PlaybackInfoListener {

    void onPlaybackStateChange(PlaybackStateCompat state);

    /** Content (not an ad) played to its end. */
    void onPlaybackCompleted();

    /** True when the media being started must play on the Triton player. */
    boolean isTritonStream();

    /** Switch the current media to the Triton player. */
    void onPlayerChangeRequested();

    /** Triton cue-point info; null when the cue point carries none. */
    void onMetadataReceived(Bundle cuePointInfo);

    void onAdPlaybackStarted(MediaMetadataCompat adMetadata);

    void onAdPlaybackCompleted(MediaMetadataCompat contentMetadata, boolean adFinished);
}
