/*
 * Runs GoogleReview's in-app review flow with and without ShadowReviewManagerFactory and checks
 * the ordered native callbacks recorded by ShadowGoogleReview. Each test launches the review, then
 * drains the main looper so the result is recorded before the assertion.
 */
package com.daldebex.kreviewgoogle.review;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import host.ShadowGoogleReview;
import host.ShadowReviewManagerFactory;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class GoogleReviewTest {
    private Activity activity;

    @Before
    public void setUp() {
        // received is a static list, so it must be emptied before each test or the other test's
        // calls would come first in the compared list.
        ShadowGoogleReview.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    @Config(shadows = ShadowReviewManagerFactory.class)
    public void reviewFlowEndsInSuccessWithThePlayStore() {
        new GoogleReview(activity).GoogleLaunchInAppReview();
        // idle runs the tasks queued on the main thread; without it the result callback may not
        // have been recorded yet.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("NativeInitialize", "NativeGoogleInAppReviewSuccessResult"), ShadowGoogleReview.received);
    }

    @Test
    public void reviewFlowEndsInFailureWithoutThePlayStore() {
        new GoogleReview(activity).GoogleLaunchInAppReview();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(Arrays.asList("NativeInitialize", "NativeGoogleInAppReviewFailedResult"), ShadowGoogleReview.received);
    }
}
