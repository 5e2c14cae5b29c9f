/*
 * Plays background audio through one MediaSessionCompat whose callback drives a queue and the
 * active PlayerAdapter. New media are published to the session and started on MediaPlayerAdapter;
 * when its ad ends, onAdPlaybackCompleted either moves a Triton station to a fresh
 * TritonPlayerAdapter or replays the content marked NO_PREROLL. mPlayback names the adapter that
 * transport controls act on, and the Listener turns its state changes into session state, the
 * shared AudioPlayerViewModel playing flag and a foreground notification. Cue-point metadata
 * retitles the session and view model, while mContent keeps the content as published.
 */
package com.calvabex.audio;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.media.MediaBrowserCompat;
import android.support.v4.media.MediaDescriptionCompat;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaSessionCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;

import androidx.core.app.NotificationCompat;
import androidx.core.app.ServiceCompat;
import androidx.core.content.ContextCompat;
import androidx.media.MediaBrowserServiceCompat;
import androidx.media.session.MediaButtonReceiver;

import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.audio.contentcatalogs.AudioLibrary;
import com.calvabex.audio.players.MediaPlayerAdapter;
import com.calvabex.audio.players.TritonPlayerAdapter;
import com.calvabex.mflib_common.R;
import com.calvabex.stations.StationsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Plays AudioLibrary media. New media start on the MediaPlayerAdapter (which runs the preroll);
 * Triton stations then move to a TritonPlayerAdapter. removeQueueItem(null) clears the queue.
 */
public class AudioService extends MediaBrowserServiceCompat {
    private static final String TAG = "AudioService";
    private static final String ROOT_ID = "root";
    private static final String CHANNEL_ID = "audio_playback";
    private static final int NOTIFICATION_ID = 4107;
    /**
     * Step for the custom rewind and forward actions; seek positions here are in milliseconds.
     */
    private static final long SKIP_MS = 10000;
    /**
     * onCustomAction matches these strings with equals, so a controller must send them exactly.
     */
    public static final String ACTION_REWIND_10 = "Go back 10 seconds";
    public static final String ACTION_FORWARD_10 = "Skip ahead 10 seconds";

    private MediaSessionCompat mSession;
    private MediaPlayerAdapter mMediaPlayerAdapter;
    private TritonPlayerAdapter mTritonAdapter;
    private PlayerAdapter mPlayback;
    private final Listener mListener = new Listener();
    private final List<MediaSessionCompat.QueueItem> mQueue = new ArrayList<>();
    /**
     * -1 means no current item; the first add sets it to 0.
     */
    private int mQueueIndex = -1;
    /**
     * Only ever incremented, so queue ids stay unique even after items are removed.
     */
    private long mNextQueueId;
    /**
     * Set when the service first starts itself for the foreground; onStop clears it so the next
     * play starts it again.
     */
    private boolean mStarted;
    /** The content last given to a player, before cue points change its title. */
    private MediaMetadataCompat mContent;

    @Override
    public void onCreate() {
        super.onCreate();
        mSession = new MediaSessionCompat(this, TAG);
        mSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS | MediaSessionCompat.FLAG_HANDLES_QUEUE_COMMANDS
                | MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS);
        mSession.setCallback(new SessionCallback());
        setSessionToken(mSession.getSessionToken());
        mMediaPlayerAdapter = new MediaPlayerAdapter(this, mListener);
        // A TritonPlayerAdapter exists only after switchToTriton; playback begins here.
        mPlayback = mMediaPlayerAdapter;
        // Channels exist from API 26; on older systems NotificationCompat ignores the channel id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Audio playback", NotificationManager.IMPORTANCE_LOW));
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification actions send media button intents here, which the session routes to
        // SessionCallback; START_NOT_STICKY keeps a killed service from being recreated.
        MediaButtonReceiver.handleIntent(mSession, intent);
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        mPlayback.stop();
        // A Triton adapter kept beside the active one is stopped as well, so no player outlives
        // the service.
        if (mTritonAdapter != null && mPlayback != mTritonAdapter) mTritonAdapter.stop();
        mSession.release();
        super.onDestroy();
    }

    @Override
    public BrowserRoot onGetRoot(String clientPackageName, int clientUid, Bundle rootHints) {
        // Every client gets the same root; onLoadChildren ignores parentId and always returns the
        // whole library.
        return new BrowserRoot(ROOT_ID, null);
    }

    @Override
    public void onLoadChildren(String parentId, Result<List<MediaBrowserCompat.MediaItem>> result) {
        result.sendResult(AudioLibrary.getInstance().getMediaItems());
    }

    private static boolean isTriton(MediaMetadataCompat media) {
        StationsModel model = StationsModel.getInstance();
        // With no stations model yet, media count as not Triton.
        return model != null && model.isTritonStation(media);
    }

    private void playMedia(MediaMetadataCompat media) {
        if (media == null) return;
        // While Triton plays, the same stream URI (e.g. tapping the station already on) goes back
        // to the Triton adapter with no preroll; any other media stops it and returns to
        // MediaPlayerAdapter.
        if (mTritonAdapter != null && mPlayback == mTritonAdapter) {
            MediaMetadataCompat current = mTritonAdapter.getCurrentMedia();
            if (current != null && TextUtils.equals(current.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI),
                    media.getString(MediaMetadataCompat.METADATA_KEY_MEDIA_URI))) {
                mTritonAdapter.playFromMedia(media, null);
                return;
            }
            mTritonAdapter.stop();
            mTritonAdapter = null;
            mPlayback = mMediaPlayerAdapter;
        }
        // Published before playing, so the session and its activity intent already describe the
        // new media when the first state change arrives.
        publishContent(media);
        mMediaPlayerAdapter.playFromMedia(media, null);
    }

    private void switchToTriton(MediaMetadataCompat media) {
        if (media == null) return;
        // Called through PlayerAdapter, whose protected members this package may use.
        ((PlayerAdapter) mMediaPlayerAdapter).clearNowPlaying();
        // Each switch builds a new Triton adapter; an earlier one is stopped first.
        if (mTritonAdapter != null) mTritonAdapter.stop();
        mTritonAdapter = new TritonPlayerAdapter(this, mListener);
        mPlayback = mTritonAdapter;
        publishContent(media);
        mTritonAdapter.playFromMedia(media, null);
    }

    /** The session shows the media; its activity is SectionFrontActivity with "AudioPlayer" and "SectionId". */
    private void publishContent(MediaMetadataCompat media) {
        mContent = media;
        mSession.setMetadata(media);
        mSession.setActive(true);
        // SECTION_ID is cast from long to int for the extra; SINGLE_TOP with CLEAR_TOP reuses a
        // running SectionFrontActivity.
        Intent intent = new Intent(this, SectionFrontActivity.class).putExtra("AudioPlayer", true)
                .putExtra("SectionId", (int) media.getLong("SECTION_ID"))
                .setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT keeps one PendingIntent whose extras are
        // replaced each time.
        mSession.setSessionActivity(PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    private void playQueueItem(int index) {
        // Out-of-range indexes do nothing: with three items at index 2, skip-next asks for 3 and
        // playback is unchanged; so does playing while the index is -1.
        if (index < 0 || index >= mQueue.size()) return;
        mQueueIndex = index;
        // An id missing from the library yields null, which playMedia ignores.
        playMedia(AudioLibrary.getInstance().getMetadata(mQueue.get(index).getDescription().getMediaId()));
    }

    /** Foreground with a media notification while playing or connecting; a paused one stays shown. */
    private void updateNotification(int state) {
        try {
            if (state == PlaybackStateCompat.STATE_PLAYING || state == PlaybackStateCompat.STATE_CONNECTING
                    || state == PlaybackStateCompat.STATE_BUFFERING) {
                if (!mStarted) {
                    // The service starts itself once so it keeps running after clients unbind;
                    // startForeground follows on every pass through this branch.
                    ContextCompat.startForegroundService(this, new Intent(this, AudioService.class));
                    mStarted = true;
                }
                startForeground(NOTIFICATION_ID, buildNotification(true).build());
            } else if (state == PlaybackStateCompat.STATE_PAUSED) {
                // DETACH leaves the notification up but no longer tied to the foreground; it is
                // then reposted with a Play action.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_DETACH);
                getSystemService(NotificationManager.class).notify(NOTIFICATION_ID, buildNotification(false).build());
            } else {
                // Every other state, such as stopped, error or none, removes the notification.
                ServiceCompat.stopForeground(this, ServiceCompat.STOP_FOREGROUND_REMOVE);
            }
        } catch (Exception e) {
            // Any exception from the foreground calls or posting is only logged, so the session
            // state set before still stands.
            Log.d(TAG, "notification update failed: " + e);
        }
    }

    private NotificationCompat.Builder buildNotification(boolean playing) {
        MediaMetadataCompat m = mContent;
        // Built from mContent, so cue-point titles in the session do not reach the notification.
        return new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_stat_name)
                .setContentTitle(m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : "")
                .setContentText(m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) : "")
                .setContentIntent(mSession.getController().getSessionActivity())
                .setDeleteIntent(mediaButton(KeyEvent.KEYCODE_MEDIA_STOP))
                .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
                .addAction(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play,
                        playing ? "Pause" : "Play",
                        mediaButton(playing ? KeyEvent.KEYCODE_MEDIA_PAUSE : KeyEvent.KEYCODE_MEDIA_PLAY))
                .setStyle(new androidx.media.app.NotificationCompat.MediaStyle()
                        .setMediaSession(mSession.getSessionToken()).setShowActionsInCompactView(0));
    }

    private PendingIntent mediaButton(int keyCode) {
        Intent intent = new Intent(Intent.ACTION_MEDIA_BUTTON).setClass(this, AudioService.class)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        // The key code as request code gives Play, Pause and Stop separate PendingIntents, so
        // their key events do not overwrite one another.
        return PendingIntent.getService(this, keyCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    private class SessionCallback extends MediaSessionCompat.Callback {
        @Override
        public void onAddQueueItem(MediaDescriptionCompat description) {
            // Adding never plays; the first item only becomes current.
            mQueue.add(new MediaSessionCompat.QueueItem(description, mNextQueueId++));
            if (mQueueIndex < 0) mQueueIndex = 0;
            mSession.setQueue(new ArrayList<>(mQueue));
        }

        @Override
        public void onRemoveQueueItem(MediaDescriptionCompat description) {
            // Walking backwards keeps indexes valid while removing; a null description matches
            // every item.
            for (int i = mQueue.size() - 1; i >= 0; i--) {
                if (description == null || TextUtils.equals(mQueue.get(i).getDescription().getMediaId(), description.getMediaId())) {
                    mQueue.remove(i);
                }
            }
            // The index is clamped into the new range: index 4 with two items left becomes 1, and
            // -1 with items left becomes 0.
            mQueueIndex = mQueue.isEmpty() ? -1 : Math.min(Math.max(mQueueIndex, 0), mQueue.size() - 1);
            mSession.setQueue(new ArrayList<>(mQueue));
        }

        @Override
        public void onPlayFromMediaId(String mediaId, Bundle extras) {
            MediaMetadataCompat media = AudioLibrary.getInstance().getMetadata(mediaId);
            if (media == null) {
                Log.d(TAG, "onPlayFromMediaId: not in the library: " + mediaId);
                return;
            }
            for (int i = 0; i < mQueue.size(); i++) {
                // When an id appears more than once the last match becomes current; when it is
                // absent the index stays.
                if (TextUtils.equals(mQueue.get(i).getDescription().getMediaId(), media.getDescription().getMediaId())) mQueueIndex = i;
            }
            playMedia(media);
        }

        @Override
        public void onPlay() {
            MediaMetadataCompat current = mPlayback.getCurrentMedia();
            // With nothing loaded play starts the current queue item; otherwise a
            // stopped-but-loaded player restarts its own media.
            if (current == null) playQueueItem(mQueueIndex);
            else if (!mPlayback.isPlaying()) mPlayback.playFromMedia(current, null);
        }

        @Override
        public void onPause() {
            mPlayback.pause();
        }

        @Override
        public void onStop() {
            mPlayback.stop();
            // Dropping the Triton adapter makes the next play start on MediaPlayerAdapter again.
            if (mPlayback == mTritonAdapter) {
                mTritonAdapter = null;
                mPlayback = mMediaPlayerAdapter;
            }
            mSession.setActive(false);
            mStarted = false;
            // Also ends foreground use, since stopSelf runs whether or not clients are bound.
            stopSelf();
        }

        @Override
        public void onSkipToNext() {
            playQueueItem(mQueueIndex + 1);
        }

        @Override
        public void onSkipToPrevious() {
            playQueueItem(mQueueIndex - 1);
        }

        @Override
        public void onSeekTo(long pos) {
            mPlayback.seekTo(pos);
        }

        @Override
        public void onCustomAction(String action, Bundle extras) {
            long delta = ACTION_REWIND_10.equals(action) ? -SKIP_MS : ACTION_FORWARD_10.equals(action) ? SKIP_MS : 0;
            // Clamped at zero: at 4000 ms rewind seeks to 0, not -6000; forward is passed on
            // unclamped, and unknown actions give 0 and do nothing.
            if (delta != 0) mPlayback.seekTo(Math.max(0, mPlayback.getProgress() + delta));
        }
    }

    private class Listener implements PlaybackInfoListener {
        @Override
        public void onPlaybackStateChange(PlaybackStateCompat state) {
            // The session always gets the state as reported, whichever adapter sent it.
            mSession.setPlaybackState(state);
            AudioPlayerViewModel viewModel = AudioPlayerViewModel.getInstance();
            int s = state.getState();
            if (s == PlaybackStateCompat.STATE_PLAYING) {
                // Only a player that really plays sets the flag: MediaPlayerAdapter reports PLAYING
                // before it starts, and starts only while the flag is false.
                if (mPlayback.isPlaying() && !viewModel.isPlaying()) viewModel.setPlaying(true);
            } else if (s != PlaybackStateCompat.STATE_PAUSED && s != PlaybackStateCompat.STATE_BUFFERING && viewModel.isPlaying()) {
                viewModel.setPlaying(false);
            }
            // Runs for every state, so the notification follows each change.
            updateNotification(s);
        }

        @Override
        public void onPlaybackCompleted() {
            // The next queue item plays if one exists; at the last item or with no queue, playback
            // stops.
            if (mQueueIndex >= 0 && mQueueIndex + 1 < mQueue.size()) playQueueItem(mQueueIndex + 1);
            else mPlayback.stop();
        }

        @Override
        public boolean isTritonStream() {
            // Asks about MediaPlayerAdapter's media even while the Triton adapter is active.
            return isTriton(mMediaPlayerAdapter.getCurrentMedia());
        }

        @Override
        public void onPlayerChangeRequested() {
            switchToTriton(mMediaPlayerAdapter.getCurrentMedia());
        }

        /** Cue points give song title and artist; null brings the station's metadata back. */
        @Override
        public void onMetadataReceived(Bundle cuePoint) {
            // Cue points that arrive before any content is published are dropped.
            if (mContent == null) return;
            // Starting from mContent each time means a cue without title or artist shows the
            // station's own metadata again.
            MediaMetadataCompat.Builder builder = new MediaMetadataCompat.Builder(mContent);
            String title = cuePoint != null ? cuePoint.getString("cue_title") : null;
            String artist = cuePoint != null ? cuePoint.getString("track_artist_name") : null;
            if (!TextUtils.isEmpty(title)) {
                // The song title becomes the title and the station title moves to the subtitle, so
                // a cue on a station shows the song over the station name.
                builder.putString(MediaMetadataCompat.METADATA_KEY_TITLE, title).putString(
                        MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE, mContent.getString(MediaMetadataCompat.METADATA_KEY_TITLE));
            }
            if (!TextUtils.isEmpty(artist)) builder.putString(MediaMetadataCompat.METADATA_KEY_ARTIST, artist);
            MediaMetadataCompat metadata = builder.build();
            mSession.setMetadata(metadata);
            // Unlike an ad, cue-point metadata also reaches the view model observers.
            AudioPlayerViewModel.getInstance().setMediaMetadata(metadata);
        }

        @Override
        public void onAdPlaybackStarted(MediaMetadataCompat adMetadata) {
            // Only the session shows the ad; mContent, the notification and the view model keep
            // the content.
            mSession.setMetadata(adMetadata);
        }

        /**
         * After a finished ad the content plays (Triton stations on the Triton player, other media
         * again without preroll); an unfinished ad leaves it paused. A resume the adapter starts
         * itself afterwards then finds the content already loading.
         */
        @Override
        public void onAdPlaybackCompleted(MediaMetadataCompat content, boolean adFinished) {
            // A null content leaves the session showing the ad metadata.
            if (content == null) return;
            publishContent(content);
            if (!adFinished) return;
            // A Triton station leaves MediaPlayerAdapter for a new Triton player; other content is
            // marked NO_PREROLL before replaying.
            if (isTriton(content)) switchToTriton(content);
            else mMediaPlayerAdapter.playFromMedia(new MediaMetadataCompat.Builder(content).putLong("NO_PREROLL", 1).build(), null);
        }
    }
}
