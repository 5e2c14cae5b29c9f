/*
 * Wraps a Triton streaming player behind the app's PlayerAdapter contract. playFromMedia decides
 * whether the requested metadata is new audio, in which case the player is released and rebuilt
 * from settings read out of that metadata, or the same audio, in which case playback is paused or
 * resumed. Player callbacks and local actions pass through setNewState, which records the state,
 * works out the allowed actions and sends a PlaybackStateCompat to the PlaybackInfoListener.
 * Analytics go through LibMParticleCallback only when its instance exists, and
 * AudioPlayerViewModel's playing flag is updated on play, pause and error.
 */
package com.calvabex.audio.players;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.util.Log;

import androidx.mediarouter.media.MediaRouteSelector;
import androidx.mediarouter.media.MediaRouter;

import com.google.android.exoplayer2.Format;
import com.tritondigital.player.MediaPlayer;
import com.tritondigital.player.TritonPlayer;
import com.calvabex.analytics.LibMParticleCallback;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.PlaybackInfoListener;
import com.calvabex.audio.PlayerAdapter;
import com.calvabex.loginmanager.LoginManager;
import com.calvabex.stations.Station;
import com.calvabex.stations.StationsModel;
import com.calvabex.utils.MFApp;

public final class TritonPlayerAdapter extends PlayerAdapter
    implements MediaPlayer.OnCuePointReceivedListener, MediaPlayer.OnMetaDataReceivedListener,  MediaPlayer.OnInfoListener,
    MediaPlayer.OnStateChangedListener, MediaPlayer.OnAnalyticsReceivedListener {

  private final Context mContext;
  /**
   * Null until initializeMediaPlayer runs and again after release; the SDK callbacks compare their
   * player argument against it so events from a released instance are ignored.
   */
  private TritonPlayer mMediaPlayer;
  /**
   * Metadata last accepted by playFromMedia; createPlayerSettings, the analytics in onPlay and
   * getAvailableActions all read it.
   */
  private MediaMetadataCompat mCurrentMedia;
    /**
     * Only ever set to true, when setNewState receives STATE_STOPPED.
     */
    private boolean mCurrentMediaPlayedToCompletion;
    /**
     * URL of the last playAudio call that got past the offline check; it is compared so the same
     * URL with a live player only resumes.
     */
    private String mAudioUrl;
    private MediaRouteSelector mMediaRouteSelector;
    private MediaRouter mMediaRouter;

    /**
     * Last state passed to setNewState; getAvailableActions switches on it.
     */
    private int mState = PlaybackStateCompat.STATE_NONE;
    /**
     * Follows mState except when setNewState is called with endPrevAction true, as playAudio does
     * for CONNECTING, which leaves the earlier value here.
     */
    private int mPrevState = PlaybackStateCompat.STATE_NONE;
    private final PlaybackInfoListener mPlaybackInfoListener;

    /**
     * Set true when playFromMedia sees new audio and false when it resumes the same audio; onPlay
     * logs a media play event only while it is true.
     */
    private boolean shouldLogPlayEvent = false;

    // Position requested through seekTo() while not playing.
    private int mSeekWhileNotPlaying = -1;

    /**
     * Only keeps the context, router and listener; the Triton player itself is not built until
     * playback starts.
     */
    public TritonPlayerAdapter(Context context, PlaybackInfoListener listener) {
        super(context);
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer instance.");

        mContext = context;
        mMediaRouter = MediaRouter.getInstance(mContext);

        mPlaybackInfoListener = listener;
    }

  /**
   * Needs mCurrentMedia to be set, since every value comes from it; the title is built as
   * broadcaster, " - ", mount, so broadcaster "Acme" and mount "ACMEFM" give "Acme - ACMEFM", and
   * a missing value appears as "null" through string concatenation.
   */
  protected Bundle createPlayerSettings() {
        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter: creating TritonPlayer settings.");

        String mount = mCurrentMedia.getString("MOUNT");
        String broadcaster = mCurrentMedia.getString("BROADCASTER");
        String stationName = mCurrentMedia.getString("STATION");

        // Metadata download
        Bundle mediaItemMetadata = new Bundle();
        mediaItemMetadata.putString( "android.media.metadata.ARTWORK_URI",
                mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI));
        mediaItemMetadata.putString( MediaMetadataCompat.METADATA_KEY_TITLE,
                broadcaster + " - " + mount);

        // Player SDK
        Bundle settings = new Bundle();

        settings.putBoolean( "targeting_location_tracking_enabled", true);
        settings.putBundle( "mediaItemMetadata", mediaItemMetadata );

        settings.putString( "station_mount", mount);
        settings.putString( "station_broadcaster", broadcaster );
        settings.putString( "station_name", stationName);
        settings.putString( "transport", "hls" );

        // TIMESHIFT support is disabled.
        settings.putBoolean("timeshift_enabled", false);

        // Low delay setting
        settings.putInt( "low_delay", 10);

        return settings;
    }

    private void initializeMediaPlayer() {

        Log.d(getClass().getSimpleName(), "TritonPlayerAdapter:initializeMediaPlayer()");

        // Only builds a player when none exists, so repeated calls reuse the current instance
        // until release clears it.
        if (mMediaPlayer == null) {
            Bundle settings = createPlayerSettings();
            mMediaPlayer = new TritonPlayer(mContext, settings);

            // The route is taken once, at creation, from whatever route the MediaRouter has
            // selected at that moment.
            mMediaPlayer.setMediaRoute(mMediaRouter.getSelectedRoute());
            // Registering this adapter for every listener routes all SDK events into the callback
            // methods below.
            mMediaPlayer.setOnCuePointReceivedListener(this);
            mMediaPlayer.setOnMetaDataReceivedListener(this);
            mMediaPlayer.setOnInfoListener(this);
            mMediaPlayer.setOnStateChangedListener(this);
            mMediaPlayer.setOnAnalyticsReceivedListener(this);
        }
    }

    @Override
    public void playFromMedia(MediaMetadataCompat metadata, Bundle extras) {
        if(metadata == null) {
            Log.e("MediaPlayerAdapter", "playFromMedia() called with NULL metadata");
            return;
        }
        // New audio means there is no current media or the media URIs differ; comparing URIs, not
        // objects, lets a fresh metadata instance for the same stream count as unchanged.
        final boolean isChangeInAudio = ((mCurrentMedia == null) ||
                !mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI).equals(
                        metadata.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI)));

        if (isChangeInAudio) {
            if(LibMParticleCallback.getInstance() != null) {
                shouldLogPlayEvent = true;
                // The session end is logged with the old player's position before release, because
                // release sets mMediaPlayer to null.
                if (mMediaPlayer != null) {
                    LibMParticleCallback.getInstance().logMediaSessionEndEvent(mMediaPlayer.getPosition());
                }
            }
            Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.playFromMedia() audio changed. MediaSessionEnd event logged");

            release();
        }
        else {
            // Same audio with a live player acts as a toggle: playing leads to onPause, anything
            // else logs a resume and calls onPlay.
            if (mMediaPlayer != null) {
                // User just clicked Play on the audio that is already playing/paused.
                Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.playFromMedia() audio NOT changed. Resume playback");
                if (mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING) {
                    Log.e("MFDEBUG", "TritonPlayerAdapter.playFromMedia() ALREADY PLAYING...PAUSE");
                    onPause();
                } else {
                    if(LibMParticleCallback.getInstance() != null) {
                        shouldLogPlayEvent = false;
                        if (mMediaPlayer != null) {
                            Log.e("MFDEBUG", "TritonPlayerAdapter.playFromMedia().. logMediaResumeEvent()");
                            LibMParticleCallback.getInstance().logMediaResumeEvent(mMediaPlayer.getPosition());
                        }
                    }

                    onPlay();
                }
                // The view model gets the current metadata again and the method returns without
                // rebuilding the player.
                AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);
                return;
            }
            // A stop released the player: the same media is played again below.
        }

        // mCurrentMedia must be stored before playAudio, because playAudio reaches
        // createPlayerSettings through initializeMediaPlayer and that reads this field.
        mCurrentMedia = metadata;
        AudioPlayerViewModel.getInstance().setMediaMetadata(mCurrentMedia);

        playAudio(mCurrentMedia.getString(
                MediaMetadataCompat.METADATA_KEY_MEDIA_URI));
    }
    @Override
    public MediaMetadataCompat getCurrentMedia() {
        return mCurrentMedia;
    }

    /**
     * Either resumes the existing player for the same URL or tears it down and builds a new one.
     * After onStop the URL still matches, but mMediaPlayer is null, so a replay of the same media
     * takes the rebuild path.
     */
    private void playAudio(String audioUrl) {
        Log.d("TEST", "MediaPlayerAdapter.playAudio: START");

        if(audioUrl.equals(mAudioUrl) && mMediaPlayer != null) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: resume()");
            if(!isPlaying()) {
                play();
            }
            return;
        }

        // New audio is specified, so release resources and recreate the player.
        release();

        // The player is created before the connectivity check, so it exists even when playback is
        // refused for being offline.
        initializeMediaPlayer();
        try {
            if(MFApp.isOnline() == false) {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
                // When offline only STATE_ERROR is reported; the new player is not started and
                // mAudioUrl keeps its previous value because of the early return.
                setNewState(PlaybackStateCompat.STATE_ERROR, false);
                return;

            } else {
                Log.d("TEST", "MediaPlayerAdapter.playAudio: playing online media");

                mMediaPlayer.play();
                super.play();
                // CONNECTING is reported with endPrevAction true so mPrevState keeps its earlier
                // value; the real state arrives later through onStateChanged.
                setNewState(PlaybackStateCompat.STATE_CONNECTING, true);
            }
        }
        catch (Exception e) {
            Log.d("TEST", "MediaPlayerAdapter.playAudio: playbackerror");
            e.printStackTrace();
            // Passing what = 0 skips the server-died rebuild in onError, so the result is only an
            // error state and a cleared playing flag.
            onError(mMediaPlayer, 0, 0);
        }

        // Reached after a thrown exception as well, so the URL is recorded even when starting
        // failed.
        mAudioUrl = audioUrl;
    }

    @Override
    public void onStop() {
        Log.e("MFDEBUG", "MediaPlayerAdapter.onStop()");
        if (LibMParticleCallback.getInstance() != null) {
            Log.e("MFDEBUG", "TritonPlayerAdapter.onStop().. logMediaSessionEndEvent()");
            long pos;
            if (mMediaPlayer == null) {
                pos = 0;
            } else {
                pos = mMediaPlayer.getPosition();
            }
            LibMParticleCallback.getInstance().logMediaSessionEndEvent(pos);
        }

        setNewState(PlaybackStateCompat.STATE_STOPPED, false);

        release();
    }

    private void release() {
        if (mMediaPlayer != null) {
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    @Override
    public boolean isPlaying() {
        // False whenever no player exists, so callers can use it before creation or after release.
        return mMediaPlayer != null && mMediaPlayer.getState() == MediaPlayer.STATE_PLAYING;
    }

    @Override
    protected void onPlay() {
        if (!isPlaying() && !AudioPlayerViewModel.getInstance().isPlaying()) {
            mMediaPlayer.play();
            setNewState(PlaybackStateCompat.STATE_PLAYING, false);
            AudioPlayerViewModel.getInstance().setPlaying(true);
            if(LibMParticleCallback.getInstance() != null) {
                if(shouldLogPlayEvent) {
                    Log.e("MFDEBUG", "TritonPlayerAdapter.onPlay().. logMediaPlayEvent()");

                    String broadcaster = mCurrentMedia.getString("BROADCASTER");
                    String title = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_TITLE);
                    String album = mCurrentMedia.getString(MediaMetadataCompat.METADATA_KEY_ALBUM);

                    // These stay empty when the stations model or a matching station is absent, so
                    // the event is still logged with blank fields.
                    String callLetters = "";
                    String locationName = "";
                    String formatName = "";

                    long stationId = mCurrentMedia.getLong("STATION_WHIZ_ID");

                    StationsModel stationsModel = StationsModel.getInstance();
                    if(stationsModel != null) {
                        // Call letters come from the app's own station, while location and genres
                        // come from the station whose id matches the metadata's STATION_WHIZ_ID.
                        Station thisStation = stationsModel.getStationForThisApp();
                        if(thisStation != null) {
                            callLetters = thisStation.getCallLettersCurrent();
                        }

                        Station selectedStation = stationsModel.getStation(stationId);
                        if(selectedStation != null) {
                            locationName = selectedStation.getLocation();

                            formatName = selectedStation.getGenresListAsString();
                        }
                    }

                    LibMParticleCallback.getInstance().logMediaPlayEvent(
                            LoginManager.isLoggedIn(),
                            true,
                            title,
                            mMediaPlayer.getPosition(),
                            0,
                            "",
                            callLetters,
                            broadcaster,
                            album,
                            locationName, formatName);
                }
            }
        }
    }

    @Override
    protected void onPause() {
        Log.e("MFDEBUG", "TritonPlayerAdapter.TritonPlayerAdapter.onPause()");
        // Without a player this is a no-op, so neither the state nor the view model flag changes.
        if (mMediaPlayer != null) {
            try {
                mMediaPlayer.pause();
                if (LibMParticleCallback.getInstance() != null) {
                    Log.e("MFDEBUG", "TritonPlayerAdapter.onPause().. logMediaSessionEndEvent()");
                    if (mMediaPlayer != null) {
                        LibMParticleCallback.getInstance().logMediaPauseEvent(0, mMediaPlayer.getPosition());
                    }
                }
            } catch (IllegalStateException e)
            {
                e.printStackTrace();
            }

            setNewState(PlaybackStateCompat.STATE_PAUSED, false);
            AudioPlayerViewModel.getInstance().setPlaying(false);
        }
    }

    // This is the main reducer for the player state machine.
    private void setNewState(
            @PlaybackStateCompat.State int newPlayerState, boolean endPrevAction) {
        mState = newPlayerState;
        if(endPrevAction == false)
            mPrevState = newPlayerState;

        // When playback is stopped, mCurrentMediaPlayedToCompletion is set to true.
        if (mState == PlaybackStateCompat.STATE_STOPPED) {
            mCurrentMediaPlayedToCompletion = true;
        }

        // Always 0, so every update, including the one seekTo sends, reports position 0 at speed
        // 1.0.
        long reportPosition = 0;

        final PlaybackStateCompat.Builder stateBuilder = new PlaybackStateCompat.Builder();
        stateBuilder.setActions(getAvailableActions());
        stateBuilder.setState(mState,
                reportPosition,
                1.0f);
        mPlaybackInfoListener.onPlaybackStateChange(stateBuilder.build());
    }

    /**
     * Starts from the basic set, adds skip next and previous unless IS_LIVE parses as true (which
     * Boolean.parseBoolean does case-insensitively, and a null string counts as false), then adds
     * per-state actions. For a paused live stream the result is the basic set plus PLAY and STOP.
     */
    private long getAvailableActions() {
        long actions = getBasicActions();

            if (mCurrentMedia == null || !Boolean.parseBoolean(mCurrentMedia.getString("IS_LIVE"))) {
                // Not a live stream, so we can skip to next/previous
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_NEXT;
                actions |= PlaybackStateCompat.ACTION_SKIP_TO_PREVIOUS;
            }

        switch (mState) {
            case PlaybackStateCompat.STATE_STOPPED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PAUSE;
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                actions |= PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE
                        | PlaybackStateCompat.ACTION_SEEK_TO;
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_STOP;
                break;
            // Covers every other state, including CONNECTING, ERROR and NONE.
            default:
                actions |= PlaybackStateCompat.ACTION_PLAY
                        | PlaybackStateCompat.ACTION_PLAY_PAUSE
                        | PlaybackStateCompat.ACTION_STOP
                        | PlaybackStateCompat.ACTION_PAUSE;
        }
        return actions;
    }

    @Override
    public void seekTo(long position) {
        if (mMediaPlayer != null) {
            if (!isPlaying()) {
                mSeekWhileNotPlaying = (int) position;
            }

            mMediaPlayer.seekTo((int) position);

            // Set the state (to the current state) because the position changed and should
            // be reported to clients.
            setNewState(mState, false);
        }
    }

    @Override
    public void setVolume(float volume) {
        if (mMediaPlayer != null) {
            mMediaPlayer.setVolume(volume);
        }
    }

    private boolean canUseCustomSpeed() {
        return false;
    }

    /**
     * PLAY and PAUSE are included here, so they appear in every state whatever the switch adds.
     */
    private long getBasicActions() {
        return PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH | PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                | PlaybackStateCompat.ACTION_FAST_FORWARD | PlaybackStateCompat.ACTION_REWIND
                | PlaybackStateCompat.ACTION_PLAY | PlaybackStateCompat.ACTION_PAUSE;
    }

    /**
     * A server-died code releases and rebuilds the player without starting it; every call then
     * reports STATE_ERROR, clears the view model's playing flag and returns true.
     */
    public boolean onError(TritonPlayer mp, int what, int extra) {
        if (what == android.media.MediaPlayer.MEDIA_ERROR_SERVER_DIED)
        {
            // Release
            release();
            // Re-initialize
            initializeMediaPlayer();
        }

        setNewState(PlaybackStateCompat.STATE_ERROR, false);
        AudioPlayerViewModel.getInstance().setPlaying(false);
        return true;
    }

    @Override
    public void onInfo(MediaPlayer mp, int category, int info) {
    }

    @Override
    public void onMetaDataReceived(MediaPlayer mp, Bundle metadata) {
    }

    @Override
    public void setPlaybackSpeed(float speed) {

    }

    @Override
    public long getProgress() {
        return 0;
    }

    @Override
    public void stopAd(boolean skipSegment) {

    }

    @Override
    public void onCuePointReceived(MediaPlayer mp, Bundle cuePointInfo) {
        // Only the current player's cue points are forwarded, and the bundle is passed on as is,
        // null included.
        if (mMediaPlayer == mp) {
            if (cuePointInfo != null) {
                mPlaybackInfoListener.onMetadataReceived(cuePointInfo);

            } else {
                mPlaybackInfoListener.onMetadataReceived(null);
            }
        }
    }

    @Override
    public void onStateChanged(MediaPlayer trtPlayer, int state) {
        // Events from a player other than the current one are dropped; any SDK state not listed in
        // the switch is reported as STATE_NONE.
        if (mMediaPlayer == trtPlayer) {
            int tempState = PlaybackStateCompat.STATE_NONE;
            // Map Triton player states to playback states
            switch (state) {

                case MediaPlayer.STATE_CONNECTING: {
                    tempState = PlaybackStateCompat.STATE_CONNECTING;
                    break;
                }

                case MediaPlayer.STATE_ERROR: {
                    tempState = PlaybackStateCompat.STATE_ERROR;
                    break;
                }

                case MediaPlayer.STATE_PLAYING: {
                    tempState = PlaybackStateCompat.STATE_PLAYING;
                    break;
                }

                case MediaPlayer.STATE_STOPPED: {
                    tempState = PlaybackStateCompat.STATE_STOPPED;
                    break;
                }

                case MediaPlayer.STATE_PAUSED: {
                    tempState = PlaybackStateCompat.STATE_PAUSED;
                    break;
                }
            }

            setNewState(tempState, false);
        }
    }

    @Override
    public void onAnalyticsReceivedListener(MediaPlayer trtPlayer, Format audioCodecDetails) {
        // Only logs the new stream format for the current player; nothing else in the adapter
        // changes.
        if (mMediaPlayer == trtPlayer) {
            Log.i(getClass().getSimpleName(), "The streaming format changed to:" + audioCodecDetails.toString());
        }
    }
}
