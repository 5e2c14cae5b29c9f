package com.calvabex.fragments;

import android.app.PictureInPictureParams;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.Rational;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.calvabex.mflib_common.R;
import com.calvabex.model.LiveTVSection;
import com.calvabex.presenter.FullPageStateChangeListener;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import java.util.ArrayList;

/**
 * The mini live TV strip on the home page: plays the first stream of the live TV feed with
 * ExoPlayer. Paused under overlays, released while the activity is stopped, picture-in-picture
 * when the app is left or its PiP button is hit, full screen from the player's button, removed by
 * its close button (the host's close callback).
 */
public class VideoPlayerStripFragment extends Fragment {
    private static final String TAG = "VideoPlayerStrip";

    public interface OnPlayerClosedListener {
        void onPlayerClosed();
    }

    private final ArrayList<LiveTVSection.LiveStream> streams;
    private final SectionHandler.NewsSection tvSection;
    private final OnPlayerClosedListener onClose;
    private StyledPlayerView playerView;
    private View topBar;
    private ExoPlayer player;
    private boolean playerAdded, pipButtonHit, runningInPiPMode, pauseDueToChildFragmentTransaction;
    /** Play when the fragment resumes: at first, and after a stop of the activity while playing. */
    private boolean playOnResume = true;
    private boolean pausedByOverlay, fullScreen;
    private int containerHeight;

    /** Used only when the system restores the fragment: it then removes itself (the host builds a new strip). */
    public VideoPlayerStripFragment() {
        this(null, null, null);
    }

    public VideoPlayerStripFragment(ArrayList<LiveTVSection.LiveStream> streams, SectionHandler.NewsSection tvSection,
                                    OnPlayerClosedListener onClose) {
        this.streams = streams;
        this.tvSection = tvSection;
        this.onClose = onClose;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_video_player_strip, container, false);
        playerView = root.findViewById(R.id.stripPlayerView);
        topBar = root.findViewById(R.id.stripTopBar);
        TextView title = root.findViewById(R.id.tvStripTitle);
        if (streams != null && !streams.isEmpty())
            title.setText(streams.get(0).title.isEmpty() && tvSection != null ? tvSection.mLabel : streams.get(0).title);
        root.findViewById(R.id.ivStripClose).setOnClickListener(v -> {
            releasePlayer();
            if (fullScreen)
                setFullScreen(false);
            if (onClose != null)
                onClose.onPlayerClosed();
        });
        root.findViewById(R.id.ivStripPip).setOnClickListener(v -> {
            pipButtonHit = true;
            if (!minimizeVideoPlayer())
                pipButtonHit = false;
        });
        playerView.setFullscreenButtonClickListener(this::setFullScreen);
        return root;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (onClose == null)
            getParentFragmentManager().beginTransaction().remove(this).commitAllowingStateLoss();
    }

    @Override
    public void onStart() {
        super.onStart();
        if (player == null && streams != null && !streams.isEmpty()) {
            player = new ExoPlayer.Builder(requireContext()).build();
            player.setMediaItem(MediaItem.fromUri(streams.get(0).url));
            player.prepare();
            playerView.setPlayer(player);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // After the app was left the foreground ad may show, so the strip then waits for the user.
        if (player != null && playOnResume && !pausedByOverlay && !LiveTVSection.getInstance().isHomeButtonPressed())
            player.play();
        playOnResume = false;
    }

    @Override
    public void onStop() {
        // A stop of the activity resumes playback on return; any other stop does not.
        playOnResume = pauseDueToChildFragmentTransaction && player != null && player.getPlayWhenReady();
        pauseDueToChildFragmentTransaction = false;
        releasePlayer();
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        releasePlayer();
        super.onDestroyView();
    }

    private void releasePlayer() {
        if (player != null) {
            playerView.setPlayer(null);
            player.release();
            player = null;
        }
    }

    /** Paused because something covers the home page; resumeVideo(false) undoes only this pause. */
    public void pauseVideo() {
        if (player != null && player.getPlayWhenReady()) {
            player.pause();
            pausedByOverlay = true;
        }
    }

    public void resumeVideo(boolean forcePlay) {
        if (player != null && (forcePlay || pausedByOverlay) && !runningInPiPMode)
            player.play();
        pausedByOverlay = false;
    }

    /** Puts the activity in picture-in-picture while the strip plays; true when it did. */
    public boolean minimizeVideoPlayer() {
        if (player == null || !player.getPlayWhenReady() || Build.VERSION.SDK_INT < Build.VERSION_CODES.O
                || !requireActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_PICTURE_IN_PICTURE))
            return false;
        try {
            return requireActivity().enterPictureInPictureMode(
                    new PictureInPictureParams.Builder().setAspectRatio(new Rational(16, 9)).build());
        } catch (IllegalStateException e) {
            Log.e(TAG, "picture-in-picture not supported", e);
            return false;
        }
    }

    @Override
    public void onPictureInPictureModeChanged(boolean isInPictureInPictureMode) {
        super.onPictureInPictureModeChanged(isInPictureInPictureMode);
        if (getView() == null)
            return;
        topBar.setVisibility(isInPictureInPictureMode ? View.GONE : View.VISIBLE);
        playerView.setUseController(!isInPictureInPictureMode);
        if (isInPictureInPictureMode != fullScreen)
            setFullScreen(isInPictureInPictureMode);
        if (!isInPictureInPictureMode) {
            pipButtonHit = false;
            runningInPiPMode = false;
        }
    }

    /** Grows the strip's container over the page and asks the host to hide its header, or undoes it. */
    private void setFullScreen(boolean full) {
        View container = getView() == null ? null : (View) getView().getParent();
        if (container == null || full == fullScreen)
            return;
        fullScreen = full;
        ViewGroup.LayoutParams lp = container.getLayoutParams();
        if (full) {
            containerHeight = lp.height;
            lp.height = ViewGroup.LayoutParams.MATCH_PARENT;
        } else {
            lp.height = containerHeight;
        }
        container.setLayoutParams(lp);
        if (getActivity() instanceof FullPageStateChangeListener) {
            if (full)
                ((FullPageStateChangeListener) getActivity()).enterFullScreen(container);
            else
                ((FullPageStateChangeListener) getActivity()).exitFullScreen();
        }
    }

    public boolean isPlayerAdded() {
        return playerAdded;
    }

    public void setPlayerAdded(boolean playerAdded) {
        this.playerAdded = playerAdded;
    }

    public boolean isPiPButtonHit() {
        return pipButtonHit;
    }

    public boolean isRunningInPiPMode() {
        return runningInPiPMode;
    }

    public void setRunningInPiPMode(boolean runningInPiPMode) {
        this.runningInPiPMode = runningInPiPMode;
    }

    public void setPauseDueToChildFragmentTransaction(boolean pauseDueToChildFragmentTransaction) {
        this.pauseDueToChildFragmentTransaction = pauseDueToChildFragmentTransaction;
    }
}
