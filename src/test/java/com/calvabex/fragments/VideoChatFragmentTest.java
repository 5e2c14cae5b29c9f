/*
 * Opens the video chat section from a push, before first-run consent, and checks that the player
 * stays empty until consent is accepted, then plays the section's URL. The test toggles full
 * screen, which hides and restores the header. Loading another section pauses the chat, and
 * loading the chat again resumes it without showing the live TV strip. The splash screen is run
 * only to get the section front intent it starts, which the test then launches itself with the
 * push extras.
 */
package com.calvabex.fragments;

import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;

import androidx.fragment.app.DialogFragment;

import com.calvabex.AppRun;
import com.calvabex.activity.SectionFrontActivity;
import com.calvabex.activity.SplashScreenActivity;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.SectionHandler;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.ui.StyledPlayerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Video chat (type 16) with its full screen, from the section front. */
@RunWith(RobolectricTestRunner.class)
public class VideoChatFragmentTest {
    @Test
    public void chatPlaysAfterConsentAndGoesFullScreen() throws Exception {
        // a push opens the chat, before the first-run consent prompt comes up
        AppRun.server();
        // The audio service is bound before the splash runs, so the startup it triggers has the
        // service available.
        AppRun.bindAudioService();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        SectionHandler.NewsSection chat = SectionHandler.findSectionByType(16);
        Intent push = AppRun.waitForStarted(SectionFrontActivity.class).putExtra("PushNotification", true)
                .putExtra("SectionId", chat.mSectionId);
        SectionFrontActivity sfa = AppRun.launch(SectionFrontActivity.class, push).get();
        AppRun.idle(2000);
        VideoChatFragment fragment = (VideoChatFragment) sfa.getSupportFragmentManager().findFragmentById(R.id.sfHomePageFragmentContainer);
        StyledPlayerView playerView = fragment.requireView().findViewById(R.id.videoChatPlayerView);
        // Without consent the chat fragment has not attached a player yet.
        assertNull(playerView.getPlayer());

        DialogFragment consent = (DialogFragment) sfa.getSupportFragmentManager().findFragmentByTag("UserConsentBottomSheetDialogFragment");
        // Accepting consent is what builds the player and starts the chat.
        consent.getDialog().findViewById(R.id.consentAccept).performClick();
        AppRun.idle(500);
        Player player = playerView.getPlayer();
        // The player's current item must be the chat section's own URL.
        assertEquals(chat.mUrl, player.getCurrentMediaItem().localConfiguration.uri.toString());
        assertTrue(player.getPlayWhenReady());

        View header = sfa.findViewById(R.id.headerLayout);
        View fullScreen = playerView.findViewById(com.google.android.exoplayer2.ui.R.id.exo_fullscreen);
        fullScreen.performClick();
        assertTrue(fragment.isFullScreen());
        // Full screen hides the activity header, and leaving it brings the header back.
        assertEquals(View.GONE, header.getVisibility());
        fullScreen.performClick();
        assertFalse(fragment.isFullScreen());
        assertEquals(View.VISIBLE, header.getVisibility());

        // another section pauses the chat; coming back resumes it, without the live TV strip
        SectionSelectorFragment.loadSection(SectionHandler.getFirstListSection(), sfa);
        AppRun.idle(500);
        // Switching sections keeps the same player but clears play-when-ready.
        assertFalse(player.getPlayWhenReady());
        SectionSelectorFragment.loadSection(chat, sfa);
        AppRun.idle(500);
        // The player is read again from the view because coming back to the chat may attach a
        // different one.
        assertTrue(playerView.getPlayer().getPlayWhenReady());
        assertFalse(sfa.isVideoPlayerStripVisible());
    }
}
