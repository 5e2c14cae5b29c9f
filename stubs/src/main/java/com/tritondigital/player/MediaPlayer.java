// Stand-in for Triton Digital's player SDK base class (com.tritondigital.player.MediaPlayer), not the real SDK.
package com.tritondigital.player;

import android.os.Bundle;

import com.google.android.exoplayer2.Format;

/** The player state and listeners; the state listener hears every state change. */
public abstract class MediaPlayer {

    public static final int STATE_CONNECTING = 201;
    public static final int STATE_ERROR = 202;
    public static final int STATE_PLAYING = 203;
    public static final int STATE_STOPPED = 205;
    public static final int STATE_PAUSED = 206;

    public interface OnStateChangedListener {
        void onStateChanged(MediaPlayer player, int state);
    }

    public interface OnCuePointReceivedListener {
        void onCuePointReceived(MediaPlayer player, Bundle cuePoint);
    }

    public interface OnMetaDataReceivedListener {
        void onMetaDataReceived(MediaPlayer player, Bundle metadata);
    }

    public interface OnInfoListener {
        void onInfo(MediaPlayer player, int category, int info);
    }

    public interface OnAnalyticsReceivedListener {
        void onAnalyticsReceivedListener(MediaPlayer player, Format format);
    }

    protected OnStateChangedListener mStateChangedListener;
    protected OnCuePointReceivedListener mCuePointReceivedListener;
    protected OnMetaDataReceivedListener mMetaDataReceivedListener;
    protected OnInfoListener mInfoListener;
    protected OnAnalyticsReceivedListener mAnalyticsReceivedListener;

    private int mState = STATE_STOPPED;

    public int getState() {
        return mState;
    }

    protected void setState(int state) {
        if (mState == state) return;
        mState = state;
        if (mStateChangedListener != null) mStateChangedListener.onStateChanged(this, state);
    }

    public void setOnStateChangedListener(OnStateChangedListener listener) {
        mStateChangedListener = listener;
    }

    public void setOnCuePointReceivedListener(OnCuePointReceivedListener listener) {
        mCuePointReceivedListener = listener;
    }

    public void setOnMetaDataReceivedListener(OnMetaDataReceivedListener listener) {
        mMetaDataReceivedListener = listener;
    }

    public void setOnInfoListener(OnInfoListener listener) {
        mInfoListener = listener;
    }

    public void setOnAnalyticsReceivedListener(OnAnalyticsReceivedListener listener) {
        mAnalyticsReceivedListener = listener;
    }

    public abstract void play();

    public abstract void pause();

    public abstract void release();

    public abstract void seekTo(int position);

    public abstract long getPosition();

    public abstract void setVolume(float volume);
}
