/*
 * Plays one section's stream URL with an ExoPlayer under a title. The player is built in playVideo
 * and released on stop and on view teardown. onResume starts playback only when consent is
 * accepted or none is configured; playVideo is public so the host can start it later. fullScreen
 * changes only in toggleFullScreen, which hides the title and asks a FullPageStateChangeListener
 * host to enter or leave full screen.
 */
package com.calvabex.fragments;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.utils.SectionHandler;
import com.calvabex.utils.UserPrefs;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

/**
 * A video chat section (type 16): plays the section's live stream (its URL) once the user consent
 * is settled. The host pauses and resumes it by calling onPause()/onResume() directly; full screen
 * comes from the player's button or, on tablets, toggleFullScreen on rotation.
 */
public class VideoChatFragment extends Fragment {
    private static final String ARG_SECTION = "section";
    /**
     * Read from the arguments in onCreate. Without arguments it stays null and playVideo does
     * nothing.
     */
    private SectionHandler.NewsSection section;
    private StyledPlayerView playerView;
    private View titleView;
    private ExoPlayer player;
    private boolean fullScreen;

    public static VideoChatFragment newInstance(SectionHandler.NewsSection section) {
        VideoChatFragment fragment = new VideoChatFragment();
        Bundle args = new Bundle();
        // Stored serialized in the arguments so it comes back when the fragment is recreated.
        args.putSerializable(ARG_SECTION, section);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
            section = (SectionHandler.NewsSection) getArguments().getSerializable(ARG_SECTION);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_chat, container, false);
        playerView = root.findViewById(R.id.videoChatPlayerView);
        TextView title = root.findViewById(R.id.tvVideoChatTitle);
        titleView = title;
        if (section != null)
            title.setText(section.mLabel);
        // The button reports the state it wants. Toggling only on a mismatch keeps the flag and
        // the button in step when a rotation has already toggled.
        playerView.setFullscreenButtonClickListener(full -> {
            if (full != fullScreen)
                toggleFullScreen();
        });
        return root;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (isConsentSettled())
            playVideo();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Paused only; the player lives on until onStop, so onResume just plays it again.
        if (player != null)
            player.pause();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Released on every stop; the next onResume builds a new player through playVideo.
        releasePlayer();
    }

    @Override
    public void onDestroyView() {
        releasePlayer();
        // Leaves full screen so the title and the host's header come back before the view goes.
        if (fullScreen)
            toggleFullScreen();
        super.onDestroyView();
    }

    /** Consent is settled when accepted, or when the app config asks for none. */
    private boolean isConsentSettled() {
        return UserPrefs.isUserConsentAccepted() || TextUtils.isEmpty(UserConsentBottomSheetDialogFragment.getConsentHtml());
    }

    public void playVideo() {
        // Needs a view, a section and a URL; otherwise it returns without playing.
        if (getView() == null || section == null || TextUtils.isEmpty(section.mUrl))
            return;
        // Built once per start cycle; later calls only resume the existing player.
        if (player == null) {
            player = new ExoPlayer.Builder(requireContext()).build();
            player.setMediaItem(MediaItem.fromUri(section.mUrl));
            player.prepare();
            playerView.setPlayer(player);
        }
        player.play();
    }

    private void releasePlayer() {
        if (player != null) {
            // Detached from the view before release.
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    public boolean isFullScreen() {
        return fullScreen;
    }

    /** Hides the title and asks the host to hide its header (and status bar in landscape), or undoes it. */
    public void toggleFullScreen() {
        // The title is skipped when no view exists, but the host is still told to enter or leave
        // full screen.
        fullScreen = !fullScreen;
        if (titleView != null)
            titleView.setVisibility(fullScreen ? View.GONE : View.VISIBLE);
        if (getActivity() instanceof FullPageStateChangeListener) {
            if (fullScreen)
                ((FullPageStateChangeListener) getActivity()).enterFullScreen(playerView);
            else
                ((FullPageStateChangeListener) getActivity()).exitFullScreen();
        }
    }
}
