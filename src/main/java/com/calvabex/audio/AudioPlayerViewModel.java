package com.calvabex.audio;

import android.support.v4.media.MediaMetadataCompat;

import java.util.Observable;

/**
 * What the UI shows of the audio player: current metadata (content or ad), the now-playing URL,
 * the playing flag, the section of the media and whether its subscription was validated.
 * Observers get the metadata on a metadata change and a Boolean on a playing change.
 */
public class AudioPlayerViewModel extends Observable {

    private static AudioPlayerViewModel sInstance;

    private volatile MediaMetadataCompat mCurrentMetadata;
    private volatile String mNowPlayingUrl;
    private volatile boolean mPlaying;
    private volatile long mCurrentSectionId;
    private volatile boolean mSubscriptionValidated;

    public static synchronized AudioPlayerViewModel getInstance() {
        if (sInstance == null) sInstance = new AudioPlayerViewModel();
        return sInstance;
    }

    /** An ad's metadata is shown but keeps the content's URL and section as now playing. */
    public void setMediaMetadata(MediaMetadataCompat metadata) {
        mCurrentMetadata = metadata;
        if (metadata == null) {
            mNowPlayingUrl = null;
        } else if (metadata.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) == 0) {
            String url = metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID);
            mNowPlayingUrl = url != null ? url : metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI);
            if (metadata.containsKey("SECTION_ID")) mCurrentSectionId = metadata.getLong("SECTION_ID");
        }
        setChanged();
        notifyObservers(metadata);
    }

    public MediaMetadataCompat getCurrentMediaMetadata() {
        return mCurrentMetadata;
    }

    /** "" when nothing is loaded, so callers can compare without a null check. */
    public String getNowPlayingAudioUrl() {
        String url = mNowPlayingUrl;
        return url != null ? url : "";
    }

    public long getCurrentMediaSectionId() {
        return mCurrentSectionId;
    }

    public boolean isPlaying() {
        return mPlaying;
    }

    public void setPlaying(boolean playing) {
        mPlaying = playing;
        setChanged();
        notifyObservers(Boolean.valueOf(playing));
    }

    public void setSubscriptionValidated(boolean validated) {
        mSubscriptionValidated = validated;
    }
}
