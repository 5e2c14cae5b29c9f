// Stand-in for Triton Digital's TritonPlayer (com.tritondigital.player.TritonPlayer), not the real SDK.
package com.tritondigital.player;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.TextUtils;
import android.util.Log;

import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.util.MimeTypes;

/**
 * Plays the station the settings name (station_mount, station_broadcaster). play() connects (201)
 * and reaches playing (203) on the main looper, or error (202) without mount or broadcaster;
 * pause() gives 206, stop() 205. Audio output is a device and is not rebuilt: the position is the
 * time spent playing.
 */
public class TritonPlayer extends MediaPlayer {
    private static final String TAG = "TritonPlayer";

    private Bundle mSettings;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private long mPlayedMs;
    private long mPlayingSince = -1;
    private boolean mReleased;

    private final Runnable mConnected = () -> {
        if (mReleased || getState() != STATE_CONNECTING) return;
        if (TextUtils.isEmpty(settings("station_mount")) || TextUtils.isEmpty(settings("station_broadcaster"))) {
            setState(STATE_ERROR);
            return;
        }
        if (mMetaDataReceivedListener != null) {
            Bundle meta = mSettings.getBundle("mediaItemMetadata");
            mMetaDataReceivedListener.onMetaDataReceived(this, meta != null ? meta : new Bundle());
        }
        mPlayingSince = SystemClock.elapsedRealtime();
        setState(STATE_PLAYING);
        if (mAnalyticsReceivedListener != null) {
            mAnalyticsReceivedListener.onAnalyticsReceivedListener(this, new Format.Builder()
                    .setSampleMimeType("hls".equals(settings("transport")) ? MimeTypes.AUDIO_AAC : MimeTypes.AUDIO_MPEG)
                    .setSampleRate(44100).setChannelCount(2).build());
        }
    };

    /**
     * The context is ignored here; the real TritonPlayer uses it to set up playback.
     */
    public TritonPlayer(Context context, Bundle settings) {
        mSettings = settings != null ? settings : new Bundle();
    }

    private String settings(String key) {
        return mSettings.getString(key);
    }

    public void setMediaRoute(MediaRouter.RouteInfo route) {
        Log.d(TAG, "media route " + (route != null ? route.getName() : null));
    }

    @Override
    public void play() {
        if (mReleased || getState() == STATE_PLAYING || getState() == STATE_CONNECTING) return;
        Log.d(TAG, "connecting to " + settings("station_broadcaster") + " - " + settings("station_mount"));
        setState(STATE_CONNECTING);
        mHandler.post(mConnected);
    }

    @Override
    public void pause() {
        if (mReleased || (getState() != STATE_PLAYING && getState() != STATE_CONNECTING)) return;
        mHandler.removeCallbacks(mConnected);
        collectPlayedTime();
        setState(STATE_PAUSED);
    }

    /** Frees the player; no listener hears from it afterwards. */
    @Override
    public void release() {
        mHandler.removeCallbacks(mConnected);
        collectPlayedTime();
        mReleased = true;
        mStateChangedListener = null;
        mCuePointReceivedListener = null;
        mMetaDataReceivedListener = null;
        mInfoListener = null;
        mAnalyticsReceivedListener = null;
    }

    /** A live stream without timeshift cannot seek. */
    @Override
    public void seekTo(int position) {
        Log.d(TAG, "seekTo(" + position + ") ignored, timeshift_enabled=" + mSettings.getBoolean("timeshift_enabled"));
    }

    @Override
    public long getPosition() {
        return mPlayingSince >= 0 ? mPlayedMs + SystemClock.elapsedRealtime() - mPlayingSince : mPlayedMs;
    }

    @Override
    public void setVolume(float volume) {
        // Only logs the clamped value; the real TritonPlayer changes the playback volume.
        Log.d(TAG, "volume " + Math.max(0f, Math.min(1f, volume)));
    }

    private void collectPlayedTime() {
        if (mPlayingSince >= 0) {
            mPlayedMs += SystemClock.elapsedRealtime() - mPlayingSince;
            mPlayingSince = -1;
        }
    }
}
