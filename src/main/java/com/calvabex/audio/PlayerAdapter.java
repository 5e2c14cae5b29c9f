/*
 * Wraps a concrete player with the audio-focus and headphone-unplug handling that players share:
 * subclasses implement the media calls and onPlay/onPause/onStop, while callers use the final
 * play, pause and stop. play reaches onPlay only when focus is granted, or when no AudioManager is
 * available, and it registers the noisy receiver once; pause and stop unregister it. The focus
 * listener feeds back into the same methods: a transient loss while playing sets mPlayOnAudioFocus
 * and pauses, and that flag makes pause keep focus so a later gain can call play again.
 */
package com.calvabex.audio;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;

import androidx.core.content.ContextCompat;

/**
 * Base of the players. play/pause/stop take or give back audio focus and watch for the audio
 * becoming noisy (headphones unplugged), then reach the player's onPlay/onPause/onStop.
 */
public abstract class PlayerAdapter {

    private final Context mAppContext;
    private final AudioManager mAudioManager;
    /**
     * One listener instance, so abandonAudioFocus releases the same request that requestAudioFocus
     * made.
     */
    private final AudioManager.OnAudioFocusChangeListener mFocusListener = this::onAudioFocusChange;
    /**
     * Set only on a transient loss while playing; cleared on a gain or a full loss.
     */
    private boolean mPlayOnAudioFocus;
    /**
     * Guards against registering twice and against unregistering a receiver that isn't registered,
     * which Context.unregisterReceiver rejects with an exception.
     */
    private boolean mNoisyReceiverRegistered;

    private final BroadcastReceiver mNoisyReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (AudioManager.ACTION_AUDIO_BECOMING_NOISY.equals(intent.getAction()) && isPlaying()) pause();
        }
    };

    public PlayerAdapter(Context context) {
        // Falls back to the given context when it has no application context.
        mAppContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        mAudioManager = (AudioManager) mAppContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public abstract void playFromMedia(MediaMetadataCompat metadata, Bundle extras);

    public abstract MediaMetadataCompat getCurrentMedia();

    public abstract boolean isPlaying();

    public abstract long getProgress();

    public abstract void seekTo(long position);

    public abstract void setVolume(float volume);

    public abstract void setPlaybackSpeed(float speed);

    public abstract void stopAd(boolean finished);

    protected abstract void onPlay();

    protected abstract void onPause();

    public abstract void onStop();

    /** Forgets the current media; a player that keeps none has nothing to do. */
    protected void clearNowPlaying() {
    }

    @SuppressWarnings("deprecation")
    public final void play() {
        if (mAudioManager == null || mAudioManager.requestAudioFocus(mFocusListener, AudioManager.STREAM_MUSIC,
                AudioManager.AUDIOFOCUS_GAIN) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            if (!mNoisyReceiverRegistered) {
                ContextCompat.registerReceiver(mAppContext, mNoisyReceiver,
                        new IntentFilter(AudioManager.ACTION_AUDIO_BECOMING_NOISY), ContextCompat.RECEIVER_NOT_EXPORTED);
                mNoisyReceiverRegistered = true;
            }
            onPlay();
        }
    }

    public final void pause() {
        // While a transient focus loss is pending, focus is kept so that the gain callback can
        // still arrive.
        if (!mPlayOnAudioFocus) abandonAudioFocus();
        unregisterNoisyReceiver();
        onPause();
    }

    public final void stop() {
        abandonAudioFocus();
        unregisterNoisyReceiver();
        onStop();
    }

    @SuppressWarnings("deprecation")
    private void abandonAudioFocus() {
        if (mAudioManager != null) mAudioManager.abandonAudioFocus(mFocusListener);
    }

    private void unregisterNoisyReceiver() {
        if (mNoisyReceiverRegistered) {
            mAppContext.unregisterReceiver(mNoisyReceiver);
            mNoisyReceiverRegistered = false;
        }
    }

    /** Ducks on a short loss, pauses on a transient loss and resumes on regaining focus. */
    private void onAudioFocusChange(int focusChange) {
        if (focusChange == AudioManager.AUDIOFOCUS_GAIN) {
            if (mPlayOnAudioFocus && !isPlaying()) play();
            else if (isPlaying()) setVolume(1.0f);
            mPlayOnAudioFocus = false;
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
            // Ducks to 20% volume; the next AUDIOFOCUS_GAIN restores 1.0 if the player is still
            // playing.
            setVolume(0.2f);
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT) {
            if (isPlaying()) {
                mPlayOnAudioFocus = true;
                pause();
            }
        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
            // Focus is given up first, and with the flag cleared, the pause that follows does not
            // keep it.
            abandonAudioFocus();
            mPlayOnAudioFocus = false;
            if (isPlaying()) pause();
        }
    }
}
