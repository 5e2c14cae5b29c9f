package com.calvabex.activity;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.calvabex.AppRun;
import com.calvabex.ContentRows;
import com.calvabex.mflib_common.R;
import com.calvabex.utils.InAppReviewManager;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.testing.FakeReviewManager;
import com.google.android.gms.tasks.Task;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StoryViewActivityTest {
    @Test
    public void storyRowOpensStorySharesAndAsksForReviewOnReturn() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        ContentRows.row(sfa, 1).performClick();
        ShadowActivity.IntentForResult story = shadowOf(sfa).getNextStartedActivityForResult();
        assertEquals(StoryViewActivity.class.getName(), story.intent.getComponent().getClassName());
        assertEquals(102, story.requestCode);

        StoryViewActivity view = AppRun.launch(StoryViewActivity.class, story.intent).get();
        String text = AppRun.visibleText(view).toString();
        assertTrue(text, text.contains("Storms expected across the region tonight") && text.contains("Dan Whitaker")
                && text.contains("severe thunderstorm watch"));
        view.findViewById(R.id.storyShare).performClick();
        Intent chooser = shadowOf(view).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://news.calvabex.example/stories/102"));

        boolean[] asked = {false};
        InAppReviewManager.setReviewManager(new FakeReviewManager(RuntimeEnvironment.getApplication()) {
            @Override
            public Task<ReviewInfo> requestReviewFlow() {
                asked[0] = true;
                return super.requestReviewFlow();
            }
        });
        try {
            shadowOf(sfa).receiveResult(story.intent, Activity.RESULT_CANCELED, null);
            AppRun.idle(300);
            assertTrue(asked[0]);
        } finally {
            InAppReviewManager.setReviewManager(null);
        }
    }

    @Test
    public void rowShareButtonSharesInsteadOfOpeningTheStory() throws Exception {
        SectionFrontActivity sfa = AppRun.start();
        ContentRows.row(sfa, 0).findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(sfa).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT).endsWith("https://news.calvabex.example/stories/101"));
        assertNull(shadowOf(sfa).getNextStartedActivity());
    }
}
