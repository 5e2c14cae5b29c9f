package com.calvabex.utils;

import android.app.Activity;
import android.util.Log;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

/**
 * Asks Play for the in-app review flow. Without a store the request task fails and nothing shows.
 */
public class InAppReviewManager {
    private static final String TAG = "InAppReviewManager";
    private static ReviewManager reviewManager = null;

    /** Lets a test hand in the SDK's FakeReviewManager; null goes back to the factory. */
    public static void setReviewManager(ReviewManager manager) {
        reviewManager = manager;
    }

    public static void requestReview(Activity activity) {
        final ReviewManager manager;
        try {
            manager = reviewManager != null ? reviewManager : ReviewManagerFactory.create(activity);
        } catch (Exception e) {
            Log.d(TAG, "review manager not available: " + e);
            return;
        }
        manager.requestReviewFlow().addOnCompleteListener(task -> {
            if (!task.isSuccessful()) {
                Log.d(TAG, "review request failed: " + task.getException());
                return;
            }
            if (activity.isFinishing() || activity.isDestroyed())
                return;
            ReviewInfo info = task.getResult();
            manager.launchReviewFlow(activity, info).addOnCompleteListener(
                    flow -> Log.d(TAG, "review flow finished, success=" + flow.isSuccessful()));
        });
    }
}
