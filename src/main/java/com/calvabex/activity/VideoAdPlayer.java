/*
 * Plays a video ad full screen and reports its outcome by broadcast. onCreate builds a
 * controller-less PlayerView. With no URL it ends at once; otherwise it starts ExoPlayer with a
 * listener that ends on completion or on error. Every ending goes through sendResult, whose
 * mResultSent flag allows only one broadcast, and onDestroy sends false if nothing was sent
 * before.
 */
package com.calvabex.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;

import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.PlayerView;

/**
 * Plays a video preroll ("url") full screen with ExoPlayer; a tap opens "clickThroughUrl". On
 * closing it broadcasts INTENT_ACTION_VIDEO_AD with is_ad_finished (true when played to the end).
 */
public class VideoAdPlayer extends Activity {

    public static final String INTENT_ACTION_VIDEO_AD = "com.calvabex.activity.VIDEO_AD";

    private ExoPlayer mPlayer;
    /**
     * Set by the first sendResult. After that no broadcast is sent and onResume no longer restarts
     * playback.
     */
    private boolean mResultSent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String url = getIntent().getStringExtra("url");
        String clickThroughUrl = getIntent().getStringExtra("clickThroughUrl");

        PlayerView playerView = new PlayerView(this);
        playerView.setUseController(false);
        playerView.setBackgroundColor(Color.BLACK);
        playerView.setOnClickListener(v -> {
            if (!TextUtils.isEmpty(clickThroughUrl)) startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(clickThroughUrl)));
        });
        setContentView(playerView);

        // Without a URL no player is created, so mPlayer stays null and the lifecycle methods skip
        // it.
        if (TextUtils.isEmpty(url)) {
            finishAd(false);
            return;
        }
        mPlayer = new ExoPlayer.Builder(this).build();
        playerView.setPlayer(mPlayer);
        mPlayer.addListener(new Player.Listener() {
            @Override
            public void onPlaybackStateChanged(int state) {
                if (state == Player.STATE_ENDED) finishAd(true);
            }

            @Override
            public void onPlayerError(PlaybackException error) {
                finishAd(false);
            }
        });
        mPlayer.setMediaItem(MediaItem.fromUri(url));
        mPlayer.prepare();
        mPlayer.play();
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (mPlayer != null) mPlayer.pause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Playback resumes after onPause only while no result has been sent.
        if (mPlayer != null && !mResultSent) mPlayer.play();
    }

    @Override
    public void onBackPressed() {
        // Back counts as an unfinished ad: the result is false, and the default back handling is
        // not called.
        finishAd(false);
    }

    @Override
    protected void onDestroy() {
        if (mPlayer != null) {
            mPlayer.release();
            mPlayer = null;
        }
        // Covers exits that never reached finishAd, such as the system destroying the activity. If
        // a result was already sent, this does nothing.
        sendResult(false);
        super.onDestroy();
    }

    private void finishAd(boolean finished) {
        sendResult(finished);
        finish();
    }

    private void sendResult(boolean finished) {
        if (mResultSent) return;
        mResultSent = true;
        // setPackage limits delivery to receivers inside this app.
        sendBroadcast(new Intent(INTENT_ACTION_VIDEO_AD).setPackage(getPackageName()).putExtra("is_ad_finished", finished));
    }
}
