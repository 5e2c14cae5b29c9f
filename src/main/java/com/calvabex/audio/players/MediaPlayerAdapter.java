/*
 * Drives an Android MediaPlayer behind the PlayerAdapter contract, playing live streams, on-demand
 * audio and downloaded files, with optional IMA preroll ads before live media. playFromMedia
 * decides whether the requested media differs from the current one. It then either asks
 * AudioAdsPlayerManager for an ad, which later calls back into playAudioAd, playVideoAd or
 * onAdError, or goes straight to playAudio, which prepares the player asynchronously. mState is
 * assigned only in setNewState, which also builds the PlaybackStateCompat sent to the listener. A
 * non-null audioAdsPlayerManager marks an ad in progress and holds the station metadata that
 * replaces the ad metadata in mCurrentMedia when the ad ends.
 */
package com.calvabex.audio.players;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.MediaPlayer;
import android.media.PlaybackParams;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;

import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.player.AdMediaInfo;
import com.calvabex.activity.VideoAdPlayer;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.audio.AudioAdsPlayerManager;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.audiodownloads.AudioDownloadsModel;
import com.calvabex.database.AudioDownloadsTable;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.mflib_common.R;
import com.calvabex.presenter.ImaAdListener;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;
import com.calvabex.utils.UserPrefs;
import com.calvabex.utils.Utils;

import java.io.File;

public final class MediaPlayerAdapter extends PlayerAdapter implements MediaPlayer.OnErrorListener, ImaAdListener {

    private final Context mContext;
    /**
     * Null whenever no media is loaded; release() and initializeMediaPlayer() are the only places
     * that clear or create it.
     */
    private MediaPlayer mMediaPlayer;
    private final PlaybackInfoListener mPlaybackInfoListener;
    private MediaMetadataCompat mCurrentMedia;
    /**
     * Last state reported through setNewState; onPlay, getProgress and setPlaybackSpeed branch on
     * it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    /**
     * Set when STOPPED is reported; playAudio then reloads the source even if the URL is
     * unchanged, because onStop has released the player.
     */
    private boolean mCurrentMediaPlayedToCompletion;
    /**
     * URL last handed to playAudio; a call with the same URL resumes instead of reloading, so
     * playFromMedia nulls it to force a reload.
     */
    private String mAudioUrl;
    /**
     * Tells onPlay whether to send a play analytics event; a resume sends a resume event instead
     * and clears this.
     */
    private boolean shouldLogPlayEvent = false;
    /**
     * Position in ms of a seek made while not playing, or -1 when none is pending; setNewState
     * reports it until PLAYING is reached.
     */
    private int mSeekWhileNotPlaying = -1;
    private final VideoAdCallbackReceiver receiveVideoAdCallbacks;

    /**
     * One of "none", "audio" or "video"; playFromMedia requests a new ad only while this is
     * "none".
     */
    private String adType = "none";

    private AudioAdsPlayerManager audioAdsPlayerManager;

    public MediaPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        mContext = context;
        mPlaybackInfoListener = listener;

        // Created once and reused for every video ad; it unregisters itself on its first
        // broadcast.
        receiveVideoAdCallbacks = new VideoAdCallbackReceiver();
    }

    /**
     * Creates the player and attaches its listeners only if none exists, so repeated calls keep
     * the current player.
     */
    private void initializeMediaPlayer() {
        Log.d("TEST", "MediaPlayerAdapter.initializeMediaPlayer() START");
        if(mMediaPlayer == null) {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnErrorListener(this);
            mMediaPlayer.setOnInfoListener((mediaPlayer, what, extra) -> {
                Log.e(getClass().getSimpleName(),"onInfo(): "+what +", "+extra);
                switch (what) {
                    case MediaPlayer.MEDIA_INFO_BUFFERING_START:
                        // Buffering is reported as ERROR rather than BUFFERING when the device is
                        // offline, since the stream cannot recover without a network.
                        setNewState(MFApp.isOnline() ? PlaybackStateCompat.STATE_BUFFERING : PlaybackStateCompat.STATE_ERROR, false);
                        break;
                    case MediaPlayer.MEDIA_INFO_BUFFERING_END:
                        setNewState(MFApp.isOnline() ? PlaybackStateCompat.STATE_PLAYING : PlaybackStateCompat.STATE_ERROR, false);
                        break;
                }
                // Returning true marks every info event as handled.
                return true;
            });

            // playAudio replaces this logging listener with one that reports ad buffering to IMA.
            mMediaPlayer.setOnBufferingUpdateListener((mediaPlayer, percent) -> Log.e(getClass().getSimpleName(),"onBufferingUpdate(): "+percent+"%"));

            mMediaPlayer.setOnCompletionListener(mp -> {
                // With no ad manager the track itself ended; otherwise the finished media was the
                // audio ad.
                if (audioAdsPlayerManager == null) {
                    mPlaybackInfoListener.onPlaybackCompleted();
                } else {
                    // stopAd runs before playAudio because it restores the station metadata into
                    // mCurrentMedia, which supplies the URI played next.
                    AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
                    stopAd(true);
                    if (StationsModel.getInstance() != null && !StationsModel.getInstance().canUseTritonPlayer()) {
                        playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
                    }
                }
            });

            adType = "none";
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Bundle extras) {
        // Without metadata there is nothing to compare or play, so the call is dropped.
        if(metadata == null) {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }

        // Counts as new audio when nothing was loaded, the last attempt failed, or the media URI
        // differs; only then is the old player discarded.
        boolean newAudio = mCurrentMedia == null ||
                mState == PlaybackStateCompat.STATE_ERROR ||
                !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).equals(metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));

        if(newAudio) {
            // The old session is closed at the old player's position before release() destroys
            // that player.
            if(LibMParticleCallback.getInstance() != null) {
                shouldLogPlayEvent = true;
                if(mMediaPlayer != null) {
                    LibMParticleCallback.getInstance().logMediaSessionEndEvent(mMediaPlayer.getCurrentPosition());
                    Log.e("MFDEBUG", "MediaPlayerAdapter.playFromMedia() audio changed. MediaSessionEnd event logged");
                }
            }
            // Clearing the URL makes the later playAudio call load a fresh source even if the URI
            // matches.
            mAudioUrl = null;
            release();
            adType = "none";
        } else if(mMediaPlayer != null) {
            Log.e("MFDEBUG", "MediaPlayerAdapter.playFromMedia() audio NOT changed. Resume playback");

            // Same media with a live player acts as a play/pause toggle: pause when playing,
            // otherwise resume and log a resume rather than a play.
            if(mMediaPlayer.isPlaying()) onPause();
            else{

                if(LibMParticleCallback.getInstance() != null) {
                    shouldLogPlayEvent = false;
                    if(mMediaPlayer != null)
                        LibMParticleCallback.getInstance().logMediaResumeEvent(mMediaPlayer.getCurrentPosition());
                }

                play();
            }
            AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
            return;
        } else if(mMediaPlayer == null && audioAdsPlayerManager != null){
            // An ad is still being handled, so nothing is started here
            return;
        }

        mCurrentMedia = metadata;

        String isLiveStr = mCurrentMedia.getString("IS_LIVE");

        boolean nopreroll = (mCurrentMedia.getLong("NO_PREROLL") > 0);
        // Prerolls are only requested for media whose IS_LIVE is exactly "true", outside car UI
        // mode and without a positive NO_PREROLL.
        boolean enableImaAds = !Utils.isCarUiMode(mContext) && !TextUtils.isEmpty(isLiveStr) && isLiveStr.equals("true");
        if (nopreroll) {
            enableImaAds = false;
        }

        if(!nopreroll && enableImaAds){
            // initialize the external interface
            audioAdsPlayerManager = new AudioAdsPlayerManager(mContext, this);
            // requestAd's result decides whether playback waits for the ad; if it returns false
            // the media plays at once.
            if(adType.equals("none")) {
                enableImaAds = audioAdsPlayerManager.requestAd(mCurrentMedia);
            }
        }

        if (enableImaAds) {
            // saveState is true here, so mPrevState keeps its earlier value while waiting for the
            // ad.
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
        } else {
            // Streams handled by the other player are handed back to the listener instead of being
            // played here.
            if (mPlaybackInfoListener.isTritonStream()) {
                mPlaybackInfoListener.onPlayerChangeRequested();
            } else {
                // Dropping the manager here keeps a manager that produced no ad from being treated
                // as an ad in progress.
                audioAdsPlayerManager = null;
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
                playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            }
        }
    }

    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }


    /**
     * Loads the URL into a new player and prepares it asynchronously, or resumes the existing
     * player when the URL is unchanged and the last media did not end with STOPPED.
     */
    private void playAudio(String audioUrl){
        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");
        // Play Audio
        boolean newAudio = !audioUrl.equals(mAudioUrl);

        if(mCurrentMediaPlayedToCompletion) {
            // Last audio file was played to completion, the resourceId hasn't changed, but the
            // player was released, so force a reload of the media file for playback.
            newAudio = true;
            mCurrentMediaPlayedToCompletion = false;
        }

        if (newAudio) {
            release();
            initializeMediaPlayer();
            try {
                // A download entry with a positive timestamp is played from its file under the
                // app's private files directory instead of the network.
                AudioDownloadsTable.AudioDownloadItem downloadItem = AudioDownloadsModel.getInstance().getDownloadInfo(audioUrl);
                //check if this is a downloaded audio existing locally
                if(downloadItem != null && downloadItem.getDownloadTimestamp() > 0) {
                    Log.d("TEST", "MediaPlayerAdapter.playAudio: playing offline media");
                    File mp3File = new File(mContext.getFilesDir(), downloadItem.getLocalFilePath());
                    mMediaPlayer.setDataSource(mContext, Uri.parse(mp3File.getPath()));
                } else {
                    if (MFApp.isOnline()) {
                        Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");
                        mMediaPlayer.setDataSource(mContext, Uri.parse(audioUrl));
                    } else {
                        Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                        setNewState(PlaybackStateCompat.STATE_ERROR, false);
                        return;
                    }
                }
            } catch (Exception e) {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                e.printStackTrace();
                // Any failure while setting the source is routed through onError so state and view
                // model are updated the same way as for player errors.
                onError(mMediaPlayer, 0, 0);
                return;
            }
        } else {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
            if (!isPlaying()) {
                play();
            }
            return;
        }
        try {
            // The stored speed (default 1.0) is applied only to on-demand, non-ad media; see
            // canUseCustomSpeed.
            if (canUseCustomSpeed()) {
                float audioPlaybackSpeed = UserPrefs.getAudioPlaybackSpeed(1.0f);
                PlaybackParams pp = new PlaybackParams().setSpeed(audioPlaybackSpeed);
                mMediaPlayer.setPlaybackParams(pp);
            }

            // PLAYING is reported before play(); onPlay returns early while the state is
            // CONNECTING.
            mMediaPlayer.setOnPreparedListener(mp -> {
                shouldLogPlayEvent = true;
                setNewState(PlaybackStateCompat.STATE_PLAYING, false);
                play();
            });

            // Replaces the buffering listener from initializeMediaPlayer; while an ad manager
            // exists each buffering update is passed on to IMA.
            mMediaPlayer.setOnBufferingUpdateListener((ad, percent) -> {
                if (audioAdsPlayerManager != null) {
                    audioAdsPlayerManager.notifyImaSdkAboutAdBuffering();
                }
            });

            mMediaPlayer.prepareAsync();
            // CONNECTING is saved without touching mPrevState and lasts until the prepared
            // callback reports PLAYING.
            setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
        } catch (Exception e) {
            e.printStackTrace();
            onError(mMediaPlayer, 0, 0);
        }
        mAudioUrl = audioUrl;
    }

    /**
     * True only for loaded, non-ad media whose IS_LIVE is absent, empty or exactly "false"; for
     * example IS_LIVE "true" gives false.
     */
    private boolean canUseCustomSpeed() {
        if (mCurrentMedia == null) return false;
        if (mCurrentMedia.getLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT) > 0) return false;
        String isLiveStr = mCurrentMedia.getString("IS_LIVE");
        return (TextUtils.isEmpty(isLiveStr) || isLiveStr.equals("false"));
    }

    @Override
    public void onStop() {
        Log.e("MFDEBUG", "MediaPlayerAdapter.onStop()");
        if(LibMParticleCallback.getInstance() != null) {

            boolean isLive = false;
            try {
                // A missing current media throws here and leaves isLive false, so the session end
                // is still logged.
                isLive = !TextUtils.isEmpty(mCurrentMedia.getString("IS_LIVE")) && Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"));
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Live sessions report 0 because a stream position is not a listening length; without
            // a player 0 is reported too.
            long sessionLength = (isLive || mMediaPlayer == null) ? 0 : mMediaPlayer.getCurrentPosition();
            LibMParticleCallback.getInstance().logMediaSessionEndEvent(sessionLength);
        }
        // STOPPED is reported before release() so the reported position still comes from the live
        // player; it also sets the played-to-completion flag.
        setNewState(PlaybackStateCompat.STATE_STOPPED, false);

        release();
    }

    @Override
    protected void clearNowPlaying() {
        mCurrentMedia = null;
    }

    @Override
    public void stopAd(boolean isAdFinished) {
        if (audioAdsPlayerManager != null) {
            AudioAdsPlayerManager.notifyImaSdkAboutAdEnded();
            adType = "none";
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
            // onPause runs while mCurrentMedia is still the ad metadata, so the pause event is
            // logged for the ad before the station metadata is restored.
            onPause();
            release();
            // The manager holds the media that was requested before the ad; it becomes current
            // again before the manager is cleared.
            mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
            audioAdsPlayerManager = null;
            AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
            mPlaybackInfoListener.onAdPlaybackCompleted(mCurrentMedia, isAdFinished);
        }
    }

    /**
     * Releasing and nulling the player lets every other method detect "no media loaded" by a null
     * check.
     */
    private void release() {
        if(mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        return mMediaPlayer != null && mMediaPlayer.isPlaying();
    }

    @Override
    public long getProgress() {
        int value;
        if(mMediaPlayer != null && mState != PlaybackStateCompat.STATE_ERROR) {
            try {
                value = mMediaPlayer.getCurrentPosition();
            } catch (Exception e) {
                e.printStackTrace();
                return 0;
            }
        } else
            return 0;

        return value;
    }

    @Override
    protected void onPlay() {
        // Start playback only while still connecting is over and neither
        // the player nor the view model is already playing.
        if (mMediaPlayer != null && (mState == PlaybackStateCompat.STATE_CONNECTING)) {
            return;
        }
        // The view model check keeps a second start from being issued while the app already
        // considers audio to be playing.
        if(mMediaPlayer != null && !mMediaPlayer.isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying()) {

            if (audioAdsPlayerManager != null) {
                // The ad manager is given the current player so it can follow the ad's playback.
                audioAdsPlayerManager.setMediaPlayer(mMediaPlayer);
            }
            mMediaPlayer.start();
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);

            Log.e("MFDEBUG", "MediaPlayerAdapter.MediaPlayerAdapter.onPlay()");
            if(LibMParticleCallback.getInstance() != null && shouldLogPlayEvent) {

                // For live media the album is left out of the event, as a live stream has no fixed
                // album entry.
                boolean isLive = Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"));
                String songTitle = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                String artist = isLive ? "" : mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);
                String contentCallLetters = "", contentLocation = "", contentGenre = "";
                StationsModel stationsModel = StationsModel.getInstance();
                if(stationsModel != null){
                    Station station = stationsModel.getStationForThisApp();
                    if(station != null){
                        contentCallLetters = station.getCallLettersCurrent();
                        contentLocation = station.getLocation();
                        contentGenre = station.getGenresListAsString();
                    }
                }

                // The artist value is sent in two argument slots and the empty string fills
                // another; the order is set by logMediaPlayEvent.
                LibMParticleCallback.getInstance().logMediaPlayEvent(
                        LoginManager.isLoggedIn(),
                        isLive,
                        songTitle,
                        mMediaPlayer.getCurrentPosition(),
                        mMediaPlayer.getDuration(),
                        artist,
                        contentCallLetters,
                        "",
                        artist,
                        contentLocation,
                        contentGenre
                );
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e("MFDEBUG", "MediaPlayerAdapter.onPause()");

        if(mMediaPlayer != null) {
            try {
                // pause() can throw IllegalStateException when the player is not in a pausable
                // state; the exception is caught so PAUSED is still reported.
                mMediaPlayer.pause();
                if (LibMParticleCallback.getInstance() != null && mMediaPlayer != null) {
                    boolean isLive = Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"));
                    LibMParticleCallback.getInstance().logMediaPauseEvent(
                            isLive ? 0 : mMediaPlayer.getDuration(),
                            mMediaPlayer.getCurrentPosition()
                    );
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    /**
     * Stores the state, then publishes a PlaybackStateCompat with position, speed, actions and,
     * for non-live media, the two 10-second skip actions.
     */
    private void setNewState(@PlaybackStateCompat.State int newPlayerState, boolean saveState) {
        mState = newPlayerState;

        // When saveState is true, mPrevState keeps its earlier value; otherwise it follows the new
        // state.
        if (!saveState) {
            mPrevState = newPlayerState;
        }

        if(mState == PlaybackStateCompat.STATE_STOPPED)
            mCurrentMediaPlayedToCompletion = true;

        // For playing, paused and stopped states, report the duration in the extras.
        Bundle bundle = null;

        if ( newPlayerState == PlaybackStateCompat.STATE_PLAYING
                || newPlayerState == PlaybackStateCompat.STATE_PAUSED
                || newPlayerState == PlaybackStateCompat.STATE_STOPPED) {
            int newDuration = 0;
            // Duration is read only while the player is actually playing, so a PAUSED or STOPPED
            // report usually carries 0.
            if (mMediaPlayer != null && mMediaPlayer.isPlaying())
                newDuration = mMediaPlayer.getDuration();

            bundle = new Bundle(1);
            bundle.putLong(MediaMetadataCompat.METADATA_KEY_DURATION, newDuration);
        }

        long reportPosition;
        // A pending seek overrides the player position; for example a seek to 30000 while paused
        // reports 30000 until a PLAYING report, which sends 30000 once more and then clears it.
        if(mSeekWhileNotPlaying >= 0) {
            reportPosition = mSeekWhileNotPlaying;

            if(mState == PlaybackStateCompat.STATE_PLAYING) {
                mSeekWhileNotPlaying = -1;
            }
        } else {
            reportPosition = mMediaPlayer == null? 0 : mMediaPlayer.getCurrentPosition();
        }

        PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());

        if (bundle != null) {
            stateBuilder.setExtras(bundle);
        }

        // The reported speed matches what playAudio applied: the stored preference for on-demand
        // media, 1.0 for live media and ads.
        float playbackSpeed = canUseCustomSpeed() ? UserPrefs.getAudioPlaybackSpeed(1.0f) : 1.0f;
        stateBuilder.setState(mState, reportPosition, playbackSpeed);

        if (mCurrentMedia != null && !Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"))) {
            // OnClick custom action.
            stateBuilder.addCustomAction(
                    new PlaybackStateCompat.CustomAction.Builder(
                            "Go back 10 seconds","Go back 10 seconds", R.drawable.ic_action_rewind)
                            .build());

            // OnClick custom action.
            stateBuilder.addCustomAction(
                    new PlaybackStateCompat.CustomAction.Builder(
                            "Skip ahead 10 seconds", "Skip ahead 10 seconds", R.drawable.ic_action_forward)
                            .build());
        }

        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Live media loses skip-to-previous and skip-to-next; for example paused on-demand media gives
     * basic actions plus both skips, PLAY and STOP.
     */
    private long getAvailableActions() {
        long actions;

        if (mCurrentMedia != null && Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE")))
            actions = getBasicActions();
        else
            actions = getBasicActions() | PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS | PlaybackStateCompat.ACTION_SKIP_TO_NEXT;

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_STOP;
                break;
            default:
                // Any state other than STOPPED, PLAYING or PAUSED, such as CONNECTING or ERROR,
                // also gets PLAY_PAUSE and STOP.
                actions |= PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PLAY_PAUSE | PlaybackStateCompat.ACTION_STOP | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }

    /**
     * Basic actions already include PLAY and PAUSE, so both are offered in every state.
     */
    private long getBasicActions() {
        return PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {

            if(!mMediaPlayer.isPlaying()) {
                // Remembered so clients see the target position even though a paused player may
                // not report it until playback starts.
                mSeekWhileNotPlaying = (int) position;
            }

            // MediaPlayer takes int milliseconds, so the long position is cast to int here.
            mMediaPlayer.seekTo((int) position);
            // Set the state (to the current state) because the position changed and should
            // be reported to clients.
            setNewState(mState, false);
        }
    }

    @Override
    public void setVolume(float volume) {

        // The same volume is applied to the left and right channels.
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume, volume);
        }
    }

    @Override
    public void setPlaybackSpeed(float speed) {

        // Ignored with no player or in NONE or STOPPED, where no source is loaded to take the new
        // speed.
        if(mMediaPlayer != null && mState != PlaybackStateCompat.STATE_NONE && mState != PlaybackStateCompat.STATE_STOPPED){
            PlaybackParams pp = new PlaybackParams().setSpeed(speed);
            mMediaPlayer.setPlaybackParams(pp);
        }
    }

    /**
     * Handles both real player errors and the failures playAudio routes here, first telling IMA
     * about the error when an ad is playing.
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {

        try {
            if (audioAdsPlayerManager != null) {
                AudioAdsPlayerManager.notifyImaSdkAboutAdError(what);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After MEDIA_ERROR_SERVER_DIED the old player is unusable, so a new player without a
        // source replaces it.
        if (what == MediaPlayer.MEDIA_ERROR_SERVER_DIED) {
            release();
            initializeMediaPlayer();
        }

        setNewState(PlaybackStateCompat.STATE_ERROR, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);
        // Returning true tells MediaPlayer the error was handled, so the completion listener is
        // not called for this error.
        return true;
    }

    @Override
    public void playAudioAd(AdMediaInfo audioAdMediaInfo) {
        if (audioAdsPlayerManager == null) return;
        MediaMetadataCompat currentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        // The ad reuses the station artwork, is marked live so speed changes and the 10-second
        // skip actions stay off, and carries the advertisement flag that canUseCustomSpeed checks.
        MediaMetadataCompat audioAd = new MediaMetadataCompat.Builder()
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_ID, audioAdMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_TITLE, "Advertisement")
                .putString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI, audioAdMediaInfo.getUrl())
                .putString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                        currentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI))
                .putString("IS_LIVE", String.valueOf(true))
                .putLong(MediaMetadataCompat.METADATA_KEY_ADVERTISEMENT, 1)
                .build();

        // Update set information to view model and play audio
        AudioPlayerViewModel.getInstance().setMediaMetadata(audioAd);
        // mCurrentMedia must be the ad before playAudio so the speed check and reported actions
        // treat it as an ad.
        mCurrentMedia = audioAd;
        mPlaybackInfoListener.onAdPlaybackStarted(audioAd);
        playAudio(audioAdMediaInfo.getUrl());
        // Set after playAudio, so playFromMedia skips requesting a new ad while this one is
        // running.
        adType = "audio";
    }

    @Override
    public void playVideoAd(AdMediaInfo videoAdMediaInfo, String clickThrough) {
        Log.d("test", "Ad URL: "+videoAdMediaInfo.getUrl());
        Intent intent = new Intent(mContext, VideoAdPlayer.class);
        intent.putExtra("url", videoAdMediaInfo.getUrl());
        intent.putExtra("clickThroughUrl", clickThrough);

        // Starting an activity from a non-Activity context requires FLAG_ACTIVITY_NEW_TASK on
        // Android.
        if (!(mContext instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        }
        mContext.startActivity(intent);
        adType = "video";

        // The result arrives as a broadcast from the video ad screen; the receiver handles it in
        // onVideoAdCompleted.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(VideoAdPlayer.INTENT_ACTION_VIDEO_AD);
        mContext.registerReceiver(receiveVideoAdCallbacks, intentFilter);
    }

    @Override
    public void onAdError(AdErrorEvent adErrorEvent) {
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        stopAd(true);
        if (StationsModel.getInstance() != null && !StationsModel.getInstance().canUseTritonPlayer()) {
            playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
        }
        audioAdsPlayerManager = null;
    }

    /**
     * Restores the station media and tears the ad down; only a finished ad, when the other player
     * cannot be used, restarts that media here.
     */
    public void onVideoAdCompleted(boolean isFinished) {
        adType = "none";
        mCurrentMedia = audioAdsPlayerManager.getMediaMetadataCompat();
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
        boolean isCurrentMediaConsumed = false;
        if (isFinished) {
            if (StationsModel.getInstance() != null && !StationsModel.getInstance().canUseTritonPlayer()) {
                isCurrentMediaConsumed = true;
                stopAd(isFinished);
                playAudio(mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
            }
        }
        // Ensures stopAd runs exactly once, whether or not the media was restarted above.
        if (!isCurrentMediaConsumed) {
            stopAd(isFinished);
        }
        audioAdsPlayerManager = null;
    }

    /**
     * Handles one video ad result per registration: it unregisters itself first, then reads
     * whether the ad finished (false when the extra is missing).
     */
    private class VideoAdCallbackReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            context.unregisterReceiver(receiveVideoAdCallbacks);
            boolean isFinished = intent.getBooleanExtra("is_ad_finished", false);
            onVideoAdCompleted(isFinished);
        }
    }
}
