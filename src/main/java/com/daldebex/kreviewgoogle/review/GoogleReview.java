/*
 * Bridges Google Play's in-app review API to native code. The constructor runs native
 * initialization and keeps the activity; GoogleLaunchInAppReview requests review info, launches
 * the review flow with it, then reports back through one of two native static callbacks. Results
 * arrive on Task completion listeners, so the launch call returns before either callback fires.
 */
package com.daldebex.kreviewgoogle.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

public class GoogleReview {
    private final static String LOGGER_TAG = "KReviewGoogle";
    private final Activity MainActivity;

    public GoogleReview(Activity mainActivity) {
        // Native initialization runs before the activity field is assigned.
        NativeInitialize();
        this.MainActivity = mainActivity;
    }

    private native static void NativeGoogleInAppReviewSuccessResult();
    private native static void NativeGoogleInAppReviewFailedResult();
    private native static void NativeInitialize();

    public void GoogleLaunchInAppReview() {
        ReviewManager manager = ReviewManagerFactory.create(MainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();

        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(MainActivity, reviewInfo);

                flow.addOnCompleteListener(task2 ->
                {
                    NativeGoogleInAppReviewSuccessResult();
                });

            } else {
                // Reached when the review info request fails, so the review flow is never
                // launched.
                NativeGoogleInAppReviewFailedResult();
            }
        });
    }

}
