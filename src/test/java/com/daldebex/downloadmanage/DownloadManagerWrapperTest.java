/*
 * Checks the download wrapper against a local DownloadServer. setUp grants notification
 * permission, builds a wrapper with notification settings and a listener that records completed
 * paths, and tearDown resets the wrapper before closing the server. Tests move the wrapper forward
 * in one of two ways: tickUntil advances the main looper in 200 ms steps while sleeping in real
 * time, and notifyAt sets an item's byte counts directly, advances the clock and posts the
 * notification. Assertions then read the written files, the posted notification, the item's flags
 * and the wrapper's log lines.
 */
package com.daldebex.downloadmanage;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.os.Looper;

import host.DownloadServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadManagerWrapperTest {
    private Activity activity;
    private NotificationManager notifications;
    private DownloadServer server;
    private DownloadManagerWrapper downloads;
    private final List<String> completed = new ArrayList<>();

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        notifications = activity.getSystemService(NotificationManager.class);
        server = new DownloadServer(20);
        downloads = new DownloadManagerWrapper(activity);
        // An empty text leaves only sizes and speed in the notification, as "400KB/2MB 500KB/s"
        // shows; a text such as "Resources" adds a first line, as in "Resources\n ...".
        downloads.setNotiSettings(false, "Legends", "", "Downloads", "Resource downloads");
        downloads.setOnDownloadCompleteListener((destPath, item) -> completed.add(destPath));
    }

    @After
    public void tearDown() {
        downloads.reset();
        server.close();
    }

    /**
     * Up to 200 passes of 50 ms real sleep and 200 ms of looper time; the final assert makes a
     * timeout fail the test instead of letting it pass.
     */
    private void tickUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertTrue(done.getAsBoolean());
    }

    private String notificationText() {
        // Reads the first posted notification; if none is posted, get(0) throws.
        return shadowOf(notifications).getAllNotifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }

    /** Posts the notification for one item that has downloaded bytes of total, 400 ms after the last. */
    private String notifyAt(DownloadManagerWrapper.DownloadItem item, long bytes, long total) {
        // Setting the counts directly lets a notification be checked without any bytes being
        // downloaded.
        item.downloadedBytes = bytes;
        item.totalBytes = total;
        // Advancing 400 ms makes each notification count as a separate update, whose speed the
        // wrapper measures over that time.
        ShadowSystemClock.advanceBy(Duration.ofMillis(400));
        downloads.showProgressNotification();
        return notificationText();
    }

    @Test
    public void downloadWritesTheServedBytesAndCallsTheListenerOnce() throws Exception {
        downloads.startDownload(server.put("/packs/a.pak", 100_000), "packs/a.pak", 100_000);
        tickUntil(downloads::isAllCompleted);

        File file = new File(activity.getExternalFilesDir(null), "packs/a.pak");
        assertArrayEquals(server.file("/packs/a.pak"), Files.readAllBytes(file.toPath()));
        assertEquals(List.of("packs/a.pak"), completed);
        assertEquals(100_000L, (long) downloads.getTotalProgress().first);
        assertFalse(downloads.getDownloadItem("packs/a.pak").isCanceled);
    }

    @Test
    public void notificationShowsTitleSizesSpeedAndCancel() {
        // Port 1 on the loopback address is not expected to answer; only notifyAt's byte counts
        // drive this test.
        downloads.startDownload("http://127.0.0.1:1/never", "packs/b.pak", 2_000_000);
        DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/b.pak");

        notifyAt(item, 0, 0);
        notifyAt(item, 200_000, 2_000_000);
        // Sizes count in steps of 1000: 400_000 bytes shows as 400KB and 2_000_000 as 2MB.
        assertEquals("400KB/2MB 500KB/s", notifyAt(item, 400_000, 2_000_000));

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Legends", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The progress bar also counts thousands of bytes: a total of 2_000_000 gives a maximum of
        // 2000, and 400_000 gives a progress of 400.
        assertEquals(2000, notification.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
        assertEquals(400, notification.extras.getInt(Notification.EXTRA_PROGRESS));
        // The first action's PendingIntent targets CancelWorkReceiver, which is what pressing it
        // relies on.
        assertEquals(shadowOf(notification.actions[0].actionIntent).getSavedIntent().getComponent().getClassName(),
                CancelWorkReceiver.class.getName());
    }

    @Test
    public void sizeAndSpeedTextFollowTheUnitsAndSeparatorsGiven() {
        downloads.setNotiSettings(false, "Legends", "Resources", "Downloads", "Resource downloads");
        // French-style units, with a space as the digit-grouping separator and a comma as the
        // decimal one.
        downloads.setLocalizationSettings("o", "Ko", "Mo", "Go", "o/s", "Ko/s", "Mo/s", "Go/s", " ", ",");
        downloads.startDownload("http://127.0.0.1:1/never", "packs/c.pak", 0);
        DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/c.pak");

        notifyAt(item, 0, 0);
        // Below 1000 a size shows as plain bytes without decimals (999o); above it, two decimals
        // with the given separator (1500 becomes 1,50Ko).
        assertEquals("Resources\n 999o/1,50Ko 1,24Ko/s", notifyAt(item, 999, 1500));
        assertEquals("Resources\n 1,23Mo/1 234,56Go 1,54Mo/s", notifyAt(item, 1_234_567, 1_234_567_000_000L));
    }

    @Test
    public void cancelBroadcastStopsTheWorkAndMarksTheItemCanceled() throws Exception {
        downloads.startDownload(server.put("/packs/big.pak", 20_000_000), "packs/big.pak", 20_000_000);
        // Waits until bytes have arrived and a notification is posted, so the cancel action exists
        // to press.
        tickUntil(() -> downloads.getProgress("packs/big.pak").first > 0
                && !shadowOf(notifications).getAllNotifications().isEmpty());

        shadowOf(notifications).getAllNotifications().get(0).actions[0].actionIntent.send();
        // Idling delivers the cancel broadcast to CancelWorkReceiver before the item is read.
        shadowOf(Looper.getMainLooper()).idle();

        DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/big.pak");
        // A cancel sets both flags, so a canceled item also counts as completed.
        assertTrue(item.isCanceled && item.isCompleted);
        // The worker stops on its own thread, so the test waits for its "Work Canceled" log line
        // before checking that the complete listener never ran.
        tickUntil(() -> ShadowLog.getLogsForTag("DownloadManagerWrapper").stream()
                .anyMatch(log -> log.msg.equals("Work Canceled : packs/big.pak")));
        assertTrue(completed.isEmpty());
    }

    @Test
    public void cancelBeforeTheFirstTickCancelsTheItemWithoutStartingIt() {
        downloads.startDownload(server.put("/packs/e.pak", 1000), "packs/e.pak", 1000);
        downloads.cancelDownload("packs/e.pak");
        // 400 ms of looper time lets the first ticks run after the cancel.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));

        DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/e.pak");
        // A null uuid shows that no work was ever started for the item; the concurrency test
        // counts started works the same way.
        assertTrue(item.isCanceled && item.isCompleted && item.uuid == null);
        // Canceled items count toward isAllCompleted, so the tick loop ends with "Tick ended".
        assertTrue(downloads.isAllCompleted());
        assertTrue(ShadowLog.getLogsForTag("DownloadManagerWrapper").stream().anyMatch(log -> log.msg.equals("Tick ended")));
    }

    @Test
    public void noMoreThanTenWorksRunAtOnce() throws Exception {
        // Twelve large downloads are queued so that some are still waiting when the cap is
        // checked.
        for (int i = 0; i < 12; i++) {
            downloads.startDownload(server.put("/packs/" + i, 20_000_000), "packs/" + i, 20_000_000);
        }
        shadowOf(Looper.getMainLooper()).idle();

        ArrayList<String> ids = new ArrayList<>();
        downloads.fillWithDownloadIdMap(ids);
        int requested = 0;
        for (String id : ids) {
            if (downloads.getDownloadItem(id).uuid != null) requested++;
        }
        // After one idle only 10 of the 12 have a uuid, so at most 10 works run at once.
        assertEquals(10, requested);
    }

    @Test
    public void anAnswerOtherThan200FailsTheItemAndEndsTheTick() throws Exception {
        // No file is put at this path, so the server answers something other than 200.
        downloads.startDownload(server.url("/packs/missing.pak"), "packs/missing.pak", 1000);
        tickUntil(downloads::isAllCompleted);

        DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/missing.pak");
        assertTrue(item.isCanceled && item.isCompleted);
        assertTrue(completed.isEmpty());
        // A failed item fires no complete listener and leaves no notification behind.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }
}
