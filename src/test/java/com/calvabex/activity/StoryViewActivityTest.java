/*
 * Covers a story row's share button, opening a story from the list, sharing from the story view
 * and the review request made when that story returns to the section front. The review manager is
 * swapped for a Play Core FakeReviewManager that records whether a review flow was requested, then
 * put back to null.
 */
package com.calvabex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.calvabex.AppRun;
import com.calvabex.AppSteps;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.InAppReviewManager;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;

@RunWith(RobolectricTestRunner.class)
public class StoryViewActivityTest {
    private static String sharedText(Intent chooser) {
        // The share chooser wraps the send intent, whose text ends with the story's link.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void rowSharesOrOpensItsStoryWhichSharesAndReturnAsksForReview() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        AppSteps.row(sfa, 0).findViewById(R.id.share).performClick();
        assertTrue(sharedText(shadowOf(sfa).getNextStartedActivity()).endsWith("news.calvabex.example/stories/101"));
        // The share button starts only the chooser and nothing else.
        assertNull(shadowOf(sfa).getNextStartedActivity());

        AppSteps.row(sfa, 1).performClick();
        // A row click starts the story for a result, so its return can be delivered below.
        IntentForResult story = shadowOf(sfa).getNextStartedActivityForResult();
        assertEquals(102, story.requestCode);
        StoryViewActivity view = AppRun.launch(StoryViewActivity.class, story.intent).get();
        String text = AppRun.visibleText(view).toString();
        assertTrue(text, text.contains("Storms expected across the region tonight") && text.contains("Dan Whitaker")
                && text.contains("severe thunderstorm watch"));
        view.findViewById(R.id.storyShare).performClick();
        assertTrue(sharedText(shadowOf(view).getNextStartedActivity()).endsWith("news.calvabex.example/stories/102"));

        boolean[] asked = {false};
        // Records the request and then lets the fake answer as usual.
        InAppReviewManager.setReviewManager(new FakeReviewManager(sfa) {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                asked[0] = true;
                return super.requestReviewFlow();
            }
        });
        // Delivers the story's result back to the section front, which is what triggers the review
        // request.
        shadowOf(sfa).receiveResult(story.intent, 0, null);
        // The manager is static, so it is reset before the assertion can fail.
        InAppReviewManager.setReviewManager(null);
        assertTrue(asked[0]);
    }
}
