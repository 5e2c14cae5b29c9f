/*
 * Mirrors the media session of AudioService in a compact bar and an expandable panel. onCreate
 * builds a MediaBrowserHelper, and onStart/onStop connect and disconnect it. On connection the
 * controller is kept, the callback is registered, and the current metadata and state are pushed
 * through the callback so the views fill at once. playAudio calls made before the connection are
 * held and replayed then. Expanding walks up the view tree, stretches each ancestor up to
 * miniAudioPlayer, and remembers their heights so collapsing can put them back.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.support.v4.media.MediaMetadataCompat;
import android.support.v4.media.session.MediaControllerCompat;
import android.support.v4.media.session.PlaybackStateCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.calvabex.audio.AudioPlayerViewModel;
import com.calvabex.audio.AudioService;
import com.calvabex.audio.MediaBrowserHelper;
import com.calvabex.mflib_common.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The mini audio player (declared in mini_audio_player_container): title and state of the
 * session's media and a play/pause button; expanded, it fills the screen with the artwork and,
 * for on-demand audio, 10-second skips. It reaches AudioService through its own MediaBrowserHelper.
 */
public class MiniAudioPlayerFragment extends Fragment {

    /**
     * Created once in onCreate. It is started and stopped in step with the fragment's onStart and
     * onStop.
     */
    private MediaBrowserHelper mBrowserHelper;
    /**
     * Set only between onConnected and onStop. Every transport call checks it for null, so taps
     * while disconnected do nothing.
     */
    private MediaControllerCompat mController;
    /**
     * The last playback state from the callback. Null counts as STATE_NONE in isActive and
     * showState.
     */
    private PlaybackStateCompat mState;
    /**
     * Holds a single request: a second playAudio before the connection overwrites both the URL and
     * the autoPlay flag.
     */
    private String mPendingUrl;
    private boolean mPendingAutoPlay;
    private boolean mExpanded;
    /**
     * Parallel to mCollapsedHeights: index i of one list matches index i of the other. Both are
     * filled on expand and emptied on collapse.
     */
    private final List<View> mResized = new ArrayList<>();
    private final List<Integer> mCollapsedHeights = new ArrayList<>();

    /**
     * A null metadata update is ignored, so the last title and art stay on screen. A null state is
     * stored and shows as STATE_NONE.
     */
    private final MediaControllerCompat.Callback mCallback = new MediaControllerCompat.Callback() {
        @Override
        public void onMetadataChanged(MediaMetadataCompat metadata) {
            if (metadata != null) showMetadata(metadata);
        }

        @Override
        public void onPlaybackStateChanged(PlaybackStateCompat state) {
            mState = state;
            showState();
        }
    };

    private TextView mTitle, mStateText, mSubtitle;
    private ImageView mArt, mBigArt;
    private ImageButton mPlayPause, mExpandButton;
    private View mExpandedPanel, mSeekButtons;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mBrowserHelper = new MediaBrowserHelper(requireContext(), AudioService.class) {
            @Override
            protected void onConnected(MediaControllerCompat mediaController) {
                mController = mediaController;
                mController.registerCallback(mCallback);
                // Replays the current values through the callback, so the views update now instead
                // of waiting for the next change from the session.
                mCallback.onMetadataChanged(mController.getMetadata());
                mCallback.onPlaybackStateChanged(mController.getPlaybackState());
                if (mPendingUrl != null) {
                    String url = mPendingUrl;
                    // Cleared before playAudio so a later reconnect cannot replay it. mController
                    // is already set, so playAudio sends the request straight away.
                    mPendingUrl = null;
                    playAudio(url, mPendingAutoPlay);
                }
            }
        };
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_mini_audio_player, container, false);
        mTitle = view.findViewById(R.id.miniPlayerTitle);
        mStateText = view.findViewById(R.id.miniPlayerState);
        mSubtitle = view.findViewById(R.id.expandedPlayerSubtitle);
        mArt = view.findViewById(R.id.miniPlayerArt);
        mBigArt = view.findViewById(R.id.expandedPlayerArt);
        mPlayPause = view.findViewById(R.id.miniPlayerPlayPause);
        mExpandButton = view.findViewById(R.id.miniPlayerExpand);
        mExpandedPanel = view.findViewById(R.id.miniPlayerExpanded);
        mSeekButtons = view.findViewById(R.id.expandedPlayerSeekButtons);
        mPlayPause.setOnClickListener(v -> togglePlayPause());
        // The arrow toggles between the two states, while a tap on the bar itself only expands. A
        // second expand returns early in setExpanded.
        mExpandButton.setOnClickListener(v -> {
            if (mExpanded) collapse();
            else expand();
        });
        view.findViewById(R.id.miniPlayerBar).setOnClickListener(v -> expand());
        view.findViewById(R.id.expandedPlayerRewind).setOnClickListener(v -> sendCustomAction(AudioService.ACTION_REWIND_10));
        view.findViewById(R.id.expandedPlayerForward).setOnClickListener(v -> sendCustomAction(AudioService.ACTION_FORWARD_10));
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Fills the views from the shared view model before any connection exists. With mState
        // still null, showState shows empty text, the play icon and no seek buttons.
        showMetadata(AudioPlayerViewModel.getInstance().getCurrentMediaMetadata());
        showState();
    }

    @Override
    public void onStart() {
        super.onStart();
        mBrowserHelper.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
        // The callback is unregistered before the helper disconnects. Clearing mController makes
        // later playAudio calls wait for the next onStart.
        if (mController != null) mController.unregisterCallback(mCallback);
        mBrowserHelper.onStop();
        mController = null;
    }

    /**
     * Plays the library media with this URL (the service toggles play/pause for the media already
     * loaded); autoPlay leaves a URL that already plays alone. Before the connection the request waits.
     */
    public void playAudio(String audioUrl, boolean autoPlay) {
        // A null or empty URL is ignored, so it is neither sent nor kept as pending.
        if (TextUtils.isEmpty(audioUrl)) return;
        if (mController == null) {
            mPendingUrl = audioUrl;
            mPendingAutoPlay = autoPlay;
        } else if (!autoPlay || !isActive() || !audioUrl.equals(AudioPlayerViewModel.getInstance().getNowPlayingAudioUrl())) {
            mController.getTransportControls().playFromMediaId(audioUrl, null);
        }
    }

    public void togglePlayPause() {
        if (mController == null) return;
        // Buffering and connecting count as active, so a tap during loading sends pause.
        if (isActive()) mController.getTransportControls().pause();
        else mController.getTransportControls().play();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void expand() {
        setExpanded(true);
    }

    public void collapse() {
        setExpanded(false);
    }

    /** Expanded, the containers up to miniAudioPlayer fill their parent; collapsed, they get their heights back. */
    private void setExpanded(boolean expanded) {
        // The early return keeps a repeated expand from adding the same ancestors to mResized
        // twice, and keeps collapse from restoring heights that were never saved.
        if (mExpanded == expanded || getView() == null) return;
        mExpanded = expanded;
        mExpandedPanel.setVisibility(expanded ? View.VISIBLE : View.GONE);
        mExpandButton.setImageResource(expanded ? android.R.drawable.arrow_down_float : android.R.drawable.arrow_up_float);
        if (expanded) {
            // Climbs the parent chain and ends at the first parent that is not a View. Each
            // ancestor's height is recorded. Heights change only once the view with id
            // miniAudioPlayer is reached; if it is never found, nothing is stretched, and collapse
            // restores the unchanged values.
            for (View v = (View) getView().getParent(); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
                mResized.add(v);
                mCollapsedHeights.add(v.getLayoutParams().height);
                if (v.getId() == R.id.miniAudioPlayer) {
                    for (View r : mResized) r.getLayoutParams().height = ViewGroup.LayoutParams.MATCH_PARENT;
                    break;
                }
            }
        } else {
            // Restores the heights by index, in the order they were recorded, then empties both
            // lists for the next expand.
            for (int i = 0; i < mResized.size(); i++) mResized.get(i).getLayoutParams().height = mCollapsedHeights.get(i);
            mResized.clear();
            mCollapsedHeights.clear();
        }
        // The LayoutParams were changed in place without setLayoutParams, so a layout pass has to
        // be requested here.
        getView().requestLayout();
    }

    private boolean isActive() {
        // PLAYING, BUFFERING and CONNECTING are the states treated as active. This choice drives
        // both the play/pause icon and the pause-or-play choice.
        int s = mState != null ? mState.getState() : PlaybackStateCompat.STATE_NONE;
        return s == PlaybackStateCompat.STATE_PLAYING || s == PlaybackStateCompat.STATE_BUFFERING
                || s == PlaybackStateCompat.STATE_CONNECTING;
    }

    private void sendCustomAction(String action) {
        if (mController != null) mController.getTransportControls().sendCustomAction(action, null);
    }

    private void showMetadata(MediaMetadataCompat m) {
        // Skips the work until the views exist and while the fragment is detached, since
        // Glide.with(this) needs an attached fragment.
        if (mTitle == null || !isAdded()) return;
        String title = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_TITLE) : null;
        String subtitle = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE) : null;
        String art = m != null ? m.getString(MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI) : null;
        mTitle.setText(title != null ? title : "");
        mSubtitle.setText(subtitle != null ? subtitle : "");
        // The same art URL goes into both the small and the large image. A null URL leaves the app
        // icon placeholder.
        for (ImageView image : new ImageView[]{mArt, mBigArt}) {
            Glide.with(this).load(art).placeholder(R.drawable.app_icon).into(image);
        }
    }

    private void showState() {
        // Guards against a callback that arrives before onCreateView has bound the views.
        if (mStateText == null) return;
        MediaMetadataCompat m = AudioPlayerViewModel.getInstance().getCurrentMediaMetadata();
        String text = "";
        // States not listed here, such as STATE_NONE, leave the text empty.
        switch (mState != null ? mState.getState() : PlaybackStateCompat.STATE_NONE) {
            case PlaybackStateCompat.STATE_CONNECTING:
            case PlaybackStateCompat.STATE_BUFFERING:
                text = "Connecting…";
                break;
            case PlaybackStateCompat.STATE_PLAYING:
                // parseBoolean gives true only for the text "true" in any case, so a missing
                // IS_LIVE key shows "Playing".
                text = m != null && Boolean.parseBoolean(m.getString("IS_LIVE")) ? "Live" : "Playing";
                break;
            case PlaybackStateCompat.STATE_PAUSED:
                text = "Paused";
                break;
            case PlaybackStateCompat.STATE_STOPPED:
                text = "Stopped";
                break;
            case PlaybackStateCompat.STATE_ERROR:
                text = "Unable to play. Check your connection.";
                break;
        }
        mStateText.setText(text);
        mPlayPause.setImageResource(isActive() ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        // The rewind and forward buttons appear only when the current state carries at least one
        // custom action. Those buttons send such actions.
        boolean canSkip = mState != null && mState.getCustomActions() != null && !mState.getCustomActions().isEmpty();
        mSeekButtons.setVisibility(canSkip ? View.VISIBLE : View.GONE);
    }
}
