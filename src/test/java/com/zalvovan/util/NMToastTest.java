/*
 * Tests NMToast's showing, duration, cancel and queue limit by looking at the views Robolectric's
 * window manager holds for the activity. toasts() counts every view after the first as a toast.
 * waitForToasts polls with real sleeps while draining the main looper, because toast removal runs
 * on timers and then on the main thread.
 */
package com.zalvovan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NMToastTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private List<View> toasts() {
        List<View> views = ((ShadowWindowManagerImpl) shadowOf(activity.getWindowManager())).getViews();
        // The first view is left out, so an empty list means no toast is showing.
        return views.subList(1, views.size());
    }

    private List<View> waitForToasts(int count) throws InterruptedException {
        // At most 200 polls, 25 ms apart, about five seconds; on timeout it returns the current
        // list and leaves the check to the caller.
        for (int i = 0; i < 200 && toasts().size() != count; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return toasts();
    }

    @Test
    public void showAddsTheTextToTheWindowUntilItsDurationEnds() throws InterruptedException {
        NMToast.makeText(activity, "Saved", NMToast.LENGTH_SHORT).show();

        List<View> shown = waitForToasts(1);
        assertEquals(1, shown.size());
        assertEquals("Saved", ((TextView) shown.get(0)).getText().toString());
        long start = System.currentTimeMillis();
        assertEquals(0, waitForToasts(0).size());
        // A LENGTH_SHORT toast must stay at least 1500 ms after it was first seen.
        assertTrue(System.currentTimeMillis() - start >= 1500);
    }

    @Test
    public void cancelTakesTheToastAwayAtOnce() throws InterruptedException {
        NMToast toast = NMToast.makeText(activity, "Bye", NMToast.LENGTH_LONG);
        toast.show();
        assertEquals(1, waitForToasts(1).size());

        toast.cancel();
        // The removal after cancel runs on the main thread, so the looper must be drained before
        // the check.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(0, toasts().size());
    }

    @Test
    public void aCancelAfterTheToastsTimeLeavesTheNextToastItsOwnTime() throws InterruptedException {
        NMToast first = NMToast.makeText(activity, "first", 300);
        first.show();
        assertEquals(1, waitForToasts(1).size());
        Thread.sleep(600); // its time is over; its removal waits on the main thread
        // Cancelling a toast whose time is already over must not shorten the next toast; the next
        // one must still appear and then go away on its own.
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        NMToast.makeText(activity, "next", 300).show();

        List<View> shown = waitForToasts(1);
        assertEquals("next", ((TextView) shown.get(0)).getText().toString());
        assertEquals(0, waitForToasts(0).size());
    }

    @Test
    public void aToastPastTheFiveQueuedIsRefused() throws InterruptedException {
        NMToast first = NMToast.makeText(activity, "first", NMToast.LENGTH_LONG);
        first.show();
        waitForToasts(1);
        NMToast[] queued = new NMToast[5];
        for (int i = 0; i < queued.length; i++) {
            // Five short toasts wait behind the long one still showing, filling the queue.
            queued[i] = NMToast.makeText(activity, "queued " + i, 50);
            queued[i].show();
        }
        ShadowLog.clear();
        // A sixth queued toast is refused and logged, with the class name as tag.
        NMToast.makeText(activity, "refused", 50).show();

        String tag = NMToast.class.getName();
        assertEquals("Already queued 5 toasts. Not showing more.", ShadowLog.getLogsForTag(tag).get(0).msg);

        // Cancelling every toast must leave no toast view in the window, so none outlives the
        // test.
        for (NMToast toast : queued) toast.cancel();
        first.cancel();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, toasts().size());
    }
}
