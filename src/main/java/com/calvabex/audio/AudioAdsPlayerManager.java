/*
 * Runs one IMA audio ad break before a content media. requestAd finds the section's preroll tag
 * and builds an AdsLoader whose audio display container is backed by the inner AdPlayer; once the
 * ads load, the AdsManager is initialised, and the LOADED event starts it. IMA then calls playAd,
 * which stores the ad in the static sCurrentAd and hands it to the listener as a video or audio
 * ad. The host reports playback back through setMediaPlayer and the static notify methods, which
 * forward to the IMA callbacks in the shared static list. The break ends on a matching stopAd,
 * CONTENT_RESUME_REQUESTED or ALL_ADS_COMPLETED, or on an error, and each path releases the IMA
 * objects.
 */
package com.calvabex.audio;

import android.content.Context;
import android.media.MediaPlayer;
import android.support.v4.media.MediaMetadataCompat;
import android.text.TextUtils;
import android.util.Log;

import com.calvabex.presenter.ImaAdListener;
import com.calvabex.utils.SectionHandler;
import com.google.ads.interactivemedia.v3.api.Ad;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdPodInfo;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.ads.interactivemedia.v3.api.player.VideoProgressUpdate;

import java.util.ArrayList;
import java.util.List;

/**
 * An IMA audio preroll for one content media. The ad tag is the preroll URL of the media's section
 * ("SECTION_ID"); without one requestAd returns false and the content plays at once. The hosting
 * player (ImaAdListener) plays the ad media and reports its progress through the notify methods.
 */
public class AudioAdsPlayerManager {
    private static final String TAG = "AudioAdsPlayerManager";

    /**
     * Static so the static notify methods reach callbacks that IMA registered on any instance's
     * AdPlayer; all access locks on the list itself.
     */
    private static final List<VideoAdPlayer.VideoAdPlayerCallback> sCallbacks = new ArrayList<>();
    /**
     * Null between ads; set by playAd and cleared by ended, error and a stopAd for this same ad.
     */
    private static AdMediaInfo sCurrentAd;

    private final Context mContext;
    private final ImaAdListener mListener;
    private MediaMetadataCompat mContent;
    private MediaPlayer mMediaPlayer;
    private AdsLoader mAdsLoader;
    private AdsManager mAdsManager;
    /**
     * False from playAd until the first setMediaPlayer for that ad, which decides between onPlay
     * and onResume.
     */
    private boolean mAdStarted;
    /** The listener hears of the end of the ad break (or its failure) once. */
    private boolean mFinished;

    public AudioAdsPlayerManager(Context context, ImaAdListener listener) {
        mContext = context;
        mListener = listener;
    }

    public MediaMetadataCompat getMediaMetadataCompat() {
        return mContent;
    }

    /**
     * With no ad playing this only stores the player that getAdProgress reads.
     */
    public void setMediaPlayer(MediaPlayer mediaPlayer) {
        mMediaPlayer = mediaPlayer;
        AdMediaInfo ad = sCurrentAd;
        if (ad == null) return;
        // The first player given for an ad reports onPlay; any later call for the same ad reports
        // onResume.
        for (VideoAdPlayer.VideoAdPlayerCallback cb : callbacks()) {
            if (mAdStarted) cb.onResume(ad);
            else cb.onPlay(ad);
        }
        mAdStarted = true;
    }

    public boolean requestAd(MediaMetadataCompat content) {
        mContent = content;
        // A null content or unknown section leaves no ad tag, so false is returned and nothing is
        // built.
        SectionHandler.NewsSection section = content != null ? SectionHandler.getSection(content.getLong("SECTION_ID")) : null;
        String adTag = section != null ? section.mPrerollAdUrl : null;
        if (TextUtils.isEmpty(adTag)) return false;
        try {
            ImaSdkFactory factory = ImaSdkFactory.getInstance();
            mAdsLoader = factory.createAdsLoader(mContext, factory.createImaSdkSettings(),
                    ImaSdkFactory.createAudioAdDisplayContainer(mContext, new AdPlayer()));
            // Loader and manager errors both end in onAdError, where mFinished lets the listener
            // hear only once.
            mAdsLoader.addAdErrorListener(this::onAdError);
            mAdsLoader.addAdsLoadedListener(loaded -> {
                mAdsManager = loaded.getAdsManager();
                mAdsManager.addAdErrorListener(this::onAdError);
                mAdsManager.addAdEventListener(this::onAdEvent);
                // init() only prepares the ads; playback starts when onAdEvent sees LOADED.
                mAdsManager.init();
            });
            AdsRequest request = factory.createAdsRequest();
            request.setAdTagUrl(adTag);
            // As a preroll, content progress is always reported as not ready.
            request.setContentProgressProvider(() -> VideoProgressUpdate.VIDEO_TIME_NOT_READY);
            mAdsLoader.requestAds(request);
            return true;
        } catch (Exception e) {
            Log.d(TAG, "ad request not started: " + e);
            release();
            return false;
        }
    }

    public void notifyImaSdkAboutAdBuffering() {
        AdMediaInfo ad = sCurrentAd;
        if (ad != null) for (VideoAdPlayer.VideoAdPlayerCallback cb : callbacks()) cb.onBuffering(ad);
    }

    /** Safe to call twice: the second call finds no ad playing. */
    public static void notifyImaSdkAboutAdEnded() {
        AdMediaInfo ad = sCurrentAd;
        sCurrentAd = null;
        if (ad != null) for (VideoAdPlayer.VideoAdPlayerCallback cb : callbacks()) cb.onEnded(ad);
    }

    public static void notifyImaSdkAboutAdError(int what) {
        AdMediaInfo ad = sCurrentAd;
        // Cleared before the callbacks run, so a call made from inside one finds no ad.
        sCurrentAd = null;
        Log.d(TAG, "ad player error " + what);
        if (ad != null) for (VideoAdPlayer.VideoAdPlayerCallback cb : callbacks()) cb.onError(ad);
    }

    private static List<VideoAdPlayer.VideoAdPlayerCallback> callbacks() {
        synchronized (sCallbacks) {
            // The copy lets callbacks run outside the lock while IMA adds or removes callbacks.
            return new ArrayList<>(sCallbacks);
        }
    }

    private void onAdError(AdErrorEvent event) {
        Log.d(TAG, "ad failed: " + event.getError());
        // Release runs before the flag check, so a late error still frees the IMA objects.
        release();
        if (mFinished) return;
        mFinished = true;
        mListener.onAdError(event);
    }

    private void finishAdBreak() {
        release();
        if (mFinished) return;
        mFinished = true;
        mListener.stopAd(true);
    }

    private void onAdEvent(AdEvent event) {
        if (event.getType() == AdEvent.AdEventType.LOADED) {
            mAdsManager.start();
        } else if (event.getType() == AdEvent.AdEventType.CONTENT_RESUME_REQUESTED
                || event.getType() == AdEvent.AdEventType.ALL_ADS_COMPLETED) {
            finishAdBreak();
        }
    }

    private void release() {
        // Nulling the fields makes repeat calls do nothing and leaves playAd without a current ad.
        if (mAdsManager != null) mAdsManager.destroy();
        if (mAdsLoader != null) mAdsLoader.release();
        mAdsManager = null;
        mAdsLoader = null;
    }

    /** IMA's ad player: the hosting player plays what IMA asks for. */
    private class AdPlayer implements VideoAdPlayer {
        @Override
        public void loadAd(AdMediaInfo adMediaInfo, AdPodInfo adPodInfo) {
            for (VideoAdPlayerCallback cb : callbacks()) cb.onLoaded(adMediaInfo);
        }

        @Override
        public void playAd(AdMediaInfo adMediaInfo) {
            sCurrentAd = adMediaInfo;
            mAdStarted = false;
            Ad ad = mAdsManager != null ? mAdsManager.getCurrentAd() : null;
            // A content type starting with "video" goes to playVideoAd; any other, or an unknown
            // one, plays as audio.
            if (ad != null && ad.getContentType() != null && ad.getContentType().startsWith("video")) {
                mListener.playVideoAd(adMediaInfo, "");
            } else {
                mListener.playAudioAd(adMediaInfo);
            }
        }

        @Override
        public void pauseAd(AdMediaInfo adMediaInfo) {
            Log.d(TAG, "pauseAd: the preroll plays on");
        }

        @Override
        public void stopAd(AdMediaInfo adMediaInfo) {
            // A stop for an ad already ended or replaced is ignored.
            if (adMediaInfo == sCurrentAd) {
                sCurrentAd = null;
                finishAdBreak();
            }
        }

        @Override
        public void release() {
            // Drops only the player reference, so getAdProgress returns not ready; the IMA objects
            // are freed by the outer release.
            mMediaPlayer = null;
        }

        @Override
        public void addCallback(VideoAdPlayerCallback callback) {
            synchronized (sCallbacks) {
                sCallbacks.add(callback);
            }
        }

        @Override
        public void removeCallback(VideoAdPlayerCallback callback) {
            synchronized (sCallbacks) {
                sCallbacks.remove(callback);
            }
        }

        @Override
        public VideoProgressUpdate getAdProgress() {
            MediaPlayer player = mMediaPlayer;
            // Not ready until both a player and an ad exist; a player in the wrong state throws
            // IllegalStateException, which also maps to not ready.
            if (player == null || sCurrentAd == null) return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            try {
                return new VideoProgressUpdate(player.getCurrentPosition(), player.getDuration());
            } catch (IllegalStateException e) {
                return VideoProgressUpdate.VIDEO_TIME_NOT_READY;
            }
        }

        @Override
        public int getVolume() {
            // The ad is always reported at full volume.
            return 100;
        }
    }
}
