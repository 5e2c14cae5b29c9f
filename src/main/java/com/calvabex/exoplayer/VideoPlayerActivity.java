/*
 * Plays one media URL full-screen with ExoPlayer, with a title bar, a close button and an optional
 * share button. The static startActivity overloads check connectivity and the URL before putting
 * the extras into the launch intent; onCreate reads the extras, runs the same check again and
 * builds the player. Leaving the app while media plays moves the activity into picture-in-picture,
 * where the title bar and controls are hidden. The STOP_PIP_MODE receiver, registered in onCreate
 * and unregistered in onDestroy, closes the activity only while it is in picture-in-picture.
 * finish sends an activity opened from a push back to the section front, unless that broadcast
 * closed it.
 */
package com.calvabex.exoplayer;

import android.app.Activity;
import android.app.PictureInPictureParams;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.calvabex.activity.MFFragmentActivity;
import com.calvabex.database.ContentTable;
import com.calvabex.mflib_common.R;
import com.calvabex.network.NetworkHelper;
import com.calvabex.pushnotification.PushMessageHandler;
import com.calvabex.ui.UIUtils;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.SharingHelper;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.MediaMetadata;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * Full-screen ExoPlayer for a video (or audio) URL with its title. Extras VIDEO_URL, VIDEO_TITLE,
 * VIDEO_ORIGIN (3 = push), SHARE_URL. Goes into picture-in-picture when the user leaves while it
 * plays, and leaves it (closing) on the "STOP_PIP_MODE" broadcast.
 */
public class VideoPlayerActivity extends MFFragmentActivity {
    private static final String TAG = "VideoPlayerActivity";
    public static final String VIDEO_URL = "VIDEO_URL";
    public static final String VIDEO_TITLE = "VIDEO_TITLE";
    public static final String VIDEO_ORIGIN = "VIDEO_ORIGIN";
    public static final String SHARE_URL = "SHARE_URL";
    public static final String SECTION_NAME = "SECTION_NAME";
    public static final int ORIGIN_PUSH = 3;
    public static final String ACTION_STOP_PIP_MODE = "STOP_PIP_MODE";

    private ExoPlayer player;
    private View topBar;
    private StyledPlayerView playerView;
    private int origin;
    /**
     * Set by the receiver so that finish skips the section-front launch.
     */
    private boolean stoppedByBroadcast = false;
    /**
     * onCreate can return before registering the receiver, so onDestroy unregisters it only when
     * this flag is set.
     */
    private boolean receiverRegistered = false;

    private final BroadcastReceiver stopPipReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Below API 24, or when not in picture-in-picture, the broadcast is ignored and a
            // full-screen player stays open.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode()) {
                stoppedByBroadcast = true;
                finish();
            }
        }
    };

    /** Video (5) and audio (3) items; section = the item's own section. */
    public static void startActivity(Activity activity, int origin, ContentTable.ContentItem item, SectionHandler.NewsSection section) {
        // The section's label is used as the share section name; with no section it is null.
        start(activity, origin, item.getTitle(), item.getUri(), item.getShareUrl(), section != null ? section.mLabel : null);
    }

    /** Video sections (type 19): the section's label and URL. */
    public static void startActivity(Activity activity, int origin, String title, String url, String shareUrl) {
        // The title also serves as the section name for sharing.
        start(activity, origin, title, url, shareUrl, title);
    }

    private static void start(Activity activity, int origin, String title, String url, String shareUrl, String sectionName) {
        // Checking before launching means that when there is no network or no URL, the user only
        // sees a toast and no activity opens.
        if (!canPlay(activity, url))
            return;
        Intent intent = new Intent(activity, VideoPlayerActivity.class);
        intent.putExtra(VIDEO_URL, url);
        intent.putExtra(VIDEO_TITLE, title);
        intent.putExtra(VIDEO_ORIGIN, origin);
        intent.putExtra(SHARE_URL, shareUrl);
        intent.putExtra(SECTION_NAME, sectionName);
        activity.startActivity(intent);
    }

    /** Offline or without a URL: a toast and nothing is played. */
    private static boolean canPlay(Context context, String url) {
        boolean online = NetworkHelper.isNetworkConnected(context, false);
        // When offline the toast says offline even if the URL is also empty; when online with an
        // empty URL it says the video is not available.
        if (!online || TextUtils.isEmpty(url))
            Toast.makeText(context, online ? R.string.video_not_available : R.string.video_offline, Toast.LENGTH_LONG).show();
        return online && !TextUtils.isEmpty(url);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_player);
        Intent intent = getIntent();
        // Defaults to 0 when the extra is absent, so only an explicit 3 gets the push return
        // behaviour in finish.
        origin = intent.getIntExtra(VIDEO_ORIGIN, 0);
        if (intent.getBooleanExtra("PushNotification", false))
            PushMessageHandler.logPushOpenedEvent(this, intent);

        String url = intent.getStringExtra(VIDEO_URL);
        // A missing title becomes "" so the title views and the media metadata never get null.
        String title = intent.getStringExtra(VIDEO_TITLE) == null ? "" : intent.getStringExtra(VIDEO_TITLE);
        String shareUrl = intent.getStringExtra(SHARE_URL);
        // The check runs again for intents that did not come through start. The early finish still
        // applies the push rule, so a push-opened player with no network returns to the section
        // front.
        if (!canPlay(this, url)) {
            finish();
            return;
        }

        setTitle(title);
        topBar = findViewById(R.id.videoTopBar);
        ((TextView) findViewById(R.id.videoTitle)).setText(title);
        findViewById(R.id.videoClose).setOnClickListener(v -> finish());
        View share = findViewById(R.id.videoShare);
        // With no share URL the button is hidden.
        share.setVisibility(TextUtils.isEmpty(shareUrl) ? View.GONE : View.VISIBLE);
        // SECTION_NAME is read from the intent when the button is tapped.
        share.setOnClickListener(v -> new SharingHelper(this).setTitle(title).setContentUrl(shareUrl)
                .setSectionName(intent.getStringExtra(SECTION_NAME)).setContentType("Video").share());

        player = new ExoPlayer.Builder(this).build();
        player.addListener(new Player.Listener() {
            @Override
            public void onPlayerError(@NonNull PlaybackException error) {
                Log.d(TAG, "playback error: " + error.getMessage());
                // The error is only shown as a toast; the activity stays open.
                Toast.makeText(VideoPlayerActivity.this, R.string.video_error, Toast.LENGTH_LONG).show();
            }
        });
        playerView = findViewById(R.id.videoPlayerView);
        playerView.setShowBuffering(StyledPlayerView.SHOW_BUFFERING_WHEN_PLAYING);
        playerView.setPlayer(player);
        player.setMediaItem(new MediaItem.Builder().setUri(url)
                .setMediaMetadata(new MediaMetadata.Builder().setTitle(title).build()).build());
        player.prepare();
        // Playback starts by itself as soon as preparation finishes.
        player.setPlayWhenReady(true);

        // The receiver is registered last, so an early return above leaves receiverRegistered
        // false.
        registerReceiver(stopPipReceiver, new IntentFilter(ACTION_STOP_PIP_MODE));
        receiverRegistered = true;
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
        // Picture-in-picture is tried only while media is actually playing, on API 26 and above,
        // on devices with the feature; if entering it throws, the error is logged and the player
        // stays as it is.
        if (player != null && player.isPlaying() && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE)) {
            try {
                enterPictureInPictureMode(new PictureInPictureParams.Builder().build());
            } catch (Exception e) {
                Log.d(TAG, "picture-in-picture not available: " + e);
            }
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode, Configuration newConfig) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode, newConfig);
        // In picture-in-picture the title bar and playback controls are hidden, and both come back
        // when full-screen resumes.
        if (topBar != null)
            topBar.setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
        if (playerView != null)
            playerView.setUseController(!isInPictureInPictureMode);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Outside picture-in-picture, stopping pauses playback; in picture-in-picture it keeps
        // playing.
        boolean inPip = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N && isInPictureInPictureMode();
        if (player != null && !inPip)
            player.pause();
    }

    @Override
    protected void onDestroy() {
        if (receiverRegistered)
            unregisterReceiver(stopPipReceiver);
        if (player != null) {
            player.release();
            // Cleared after release so later lifecycle calls see no player.
            player = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // A player opened from a push returns to the section front when closed, except when the
        // STOP_PIP_MODE broadcast closed it.
        if (origin == ORIGIN_PUSH && !stoppedByBroadcast)
            UIUtils.launchSectionFront(this);
        super.finish();
    }
}
