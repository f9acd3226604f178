/*
 * Runs each bridge of the game once against one Robolectric activity and prints what it gives
 * back, section by section in the order run calls them. The sections share that activity and
 * whatever static state the host classes, StandInStore, GooglePlayBillingProvider and
 * ExpansionLoader keep, and run itself resets none of it. Work that finishes later, such as
 * download threads, billing answers and toast timers, is brought forward by idling the main looper
 * inside loops that also sleep in real time. Each loop is capped by an iteration count, so a stuck
 * bridge ends its section instead of hanging the run.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;
import android.os.Process;
import android.view.View;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.util.Pair;

import com.android.billingclient.api.StandInStore;
import com.daldebex.adpf.AndroidPerformanceConnector;
import com.daldebex.downloadmanage.DownloadManagerWrapper;
import com.daldebex.kreviewgoogle.review.GoogleReview;
import com.solberen.knights.legends.AlarmReceiver;
import com.solberen.knights.legends.OBBDownloaderService;
import com.zalvovan.googleplay.GooglePlayBillingProvider;
import com.zalvovan.tas.OnMessageListener;
import com.zalvovan.tas.loader.ExpansionLoader;
import com.zalvovan.util.NMToast;

import host.DownloadServer;
import host.ShadowAndroidPerformanceConnector;
import host.ShadowGoogleReview;
import host.ShadowPerformanceHintManager;
import host.ShadowReviewManagerFactory;
import host.ShadowThermalPowerManager;
import host.TasManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The start: does the game engine's part, calling each bridge the way the engine does, and prints
 * what comes back. The engine's native methods and the device are stood in by stubs/host.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ShadowReviewManagerFactory.class)
public class Example {

    @Test
    public void run() throws Exception {
        // setup() takes the activity through create, start and resume, so its window manager and
        // system services are ready; every section below gets this same instance.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        // The order matters only through shared static state: received lists and hint sessions
        // recorded here stay in place for the rest of the run.
        thermal(activity);
        performanceHints(activity);
        review(activity);
        toast(activity);
        expansionLoader(activity);
        downloads(activity);
        billing(activity);
        expansionDownloadOnAlarm(activity);
    }

    private void thermal(Activity activity) {
        System.out.println("== thermal status");
        AndroidPerformanceConnector connector = new AndroidPerformanceConnector();
        // The connector is initialised before the status changes so that both changes are
        // delivered to it rather than lost.
        connector.InitializePowerManager(activity);
        PowerManager powerManager = activity.getSystemService(PowerManager.class);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        // The status callbacks only reach ShadowAndroidPerformanceConnector.received once the main
        // looper runs; the connector test expects them in order, for example SEVERE then LIGHT
        // arriving as [3, 1].
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("device status set to MODERATE then SEVERE; onThermalStatusUpdated received "
                + ShadowAndroidPerformanceConnector.received);
        // Whatever headroom is set here is what UpdateThermalStatusHeadRoom returns, as the
        // connector test checks with 0.42.
        ShadowThermalPowerManager.setThermalHeadroom(0.85f);
        System.out.println("device headroom 0.85: UpdateThermalStatusHeadRoom = "
                + connector.UpdateThermalStatusHeadRoom(activity)
                + ", GetThermalStatus = " + connector.GetThermalStatus(activity));
    }

    private void performanceHints(Activity activity) {
        System.out.println("== performance hints");
        AndroidPerformanceConnector connector = new AndroidPerformanceConnector();
        // The game session gets this thread's id alone, and the render session gets the next two
        // ids; those need not belong to real threads.
        int gameThread = Process.myTid();
        connector.InitializePerformanceHintManager(activity, gameThread, gameThread + 1, gameThread + 2);
        // With false the target stays at its default and the 0 passed as a target is ignored; only
        // the 14 ms is reported.
        connector.UpdatePerfHintGameSession(14_000_000L, false, 0);
        // With true the game target becomes 33_333_333 ns, so the game session should print
        // reported [14000000, 15000000] with that target.
        connector.UpdatePerfHintGameSession(15_000_000L, true, 33_333_333L);
        connector.UpdatePerfHintRenderSession(9_000_000L, true, 11_111_111L);
        // Sessions are listed in creation order, game first and render second.
        for (ShadowPerformanceHintManager.HintSession session : ShadowPerformanceHintManager.sessions) {
            System.out.println("session threads " + java.util.Arrays.toString(session.threadIds)
                    + ": reported " + session.actualWorkDurations
                    + ", target " + session.targetWorkDurationNanos + " ns");
        }
    }

    private void review(Activity activity) {
        System.out.println("== in-app review");
        GoogleReview review = new GoogleReview(activity);
        review.GoogleLaunchInAppReview();
        // The review flow answers through main-looper tasks, so the looper is idled before the
        // native calls are read.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("native calls: " + ShadowGoogleReview.received);
    }

    private void toast(Activity activity) throws InterruptedException {
        System.out.println("== overlay toast");
        NMToast toast = NMToast.makeText(activity, "Download finished", NMToast.LENGTH_SHORT);
        toast.show();
        // The window list includes the activity's own window, so a count of 1 means one toast
        // window beside it; describe then picks out the toast's text, since ToastView is a
        // TextView.
        List<View> views = waitForWindows(activity, 1);
        System.out.println("shown: " + describe(views));
        // Waiting for 0 extra windows lets the LENGTH_SHORT duration run out; the wait gives up
        // after 100 tries of 50 ms, so the printed count shows whether the toast really went, with
        // the activity's own window subtracted.
        views = waitForWindows(activity, 0);
        System.out.println("after its duration, toasts left: " + (views.size() - 1));

        NMToast canceled = NMToast.makeText(activity, "Canceled at once", NMToast.LENGTH_LONG);
        canceled.show();
        System.out.println("shown: " + describe(waitForWindows(activity, 1)));
        canceled.cancel();
        // Only one idle() runs after cancel(), so the count shows what cancel() removed without
        // waiting out LENGTH_LONG.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("after cancel(), toasts left: " + (windows(activity).size() - 1));
    }

    private void expansionLoader(Activity activity) throws java.io.IOException {
        System.out.println("== test-automation expansion loader");
        ExpansionLoader loader = ExpansionLoader.getInstance();
        System.out.println("getVersion = " + loader.getVersion());
        // Both a null listener and a real one are passed, so the printed results show how
        // initialize treats each before any manager is installed.
        System.out.println("initialize(activity, null) = " + loader.initialize(activity, null));
        System.out.println("initialize(activity, listener) = " + loader.initialize(activity, new OnMessageListener() { }));
        loader.sendMessage(1, "{\"step\":\"login\"}");
        loader.sendAsyncMessage("{\"step\":\"shop\"}");
        System.out.println("getPhysicalScreenSize = " + loader.getPhysicalScreenSize(activity));
        // ShadowLog collects android.util.Log output by tag, so this prints whatever the loader
        // logged under "TAS-SDK" for the calls above.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAS-SDK")) {
            System.out.println("TAS-SDK: " + item.msg);
        }

        // After install, the same loader instance is initialised again and the same messages are
        // sent, so TasManager.received shows which calls reached the manager.
        TasManager.install(activity);
        System.out.println("test-automation manager installed: initialize(activity, listener) = "
                + loader.initialize(activity, new OnMessageListener() { }));
        loader.sendMessage(1, "{\"step\":\"login\"}");
        loader.sendMessage(2, "{\"step\":\"battle\",\"stage\":3}");
        loader.sendAsyncMessage("{\"step\":\"shop\"}");
        System.out.println("the manager received " + TasManager.received);
        System.out.println("getPhysicalScreenSize = " + loader.getPhysicalScreenSize(activity));
    }

    private void downloads(Activity activity) throws Exception {
        System.out.println("== background downloads");
        // Without POST_NOTIFICATIONS the wrapper's progress notifications would not be posted, and
        // both the tick printer and the cancel step read them.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
        NotificationManager notifications = activity.getSystemService(NotificationManager.class);
        try (DownloadServer server = new DownloadServer(10)) {
            DownloadManagerWrapper downloads = new DownloadManagerWrapper(activity);
            // Settings are given before any startDownload so the first notification already uses
            // them; of the last two localisation arguments, the first is the digit-grouping
            // separator and the second the decimal one, as the wrapper test's "1 234,56Go" shows.
            downloads.setNotiSettings(false, "Legends", "Downloading resources", "Downloads", "Game resource downloads");
            downloads.setLocalizationSettings("B", "KB", "MB", "GB", "B/s", "KB/s", "MB/s", "GB/s", ",", ".");
            downloads.setOnDownloadCompleteListener((destPath, item) ->
                    System.out.println("complete listener: " + destPath + " (" + item.downloadedBytes + " bytes)"));

            // server.put returns the URL serving that many bytes; the second argument is the
            // destination path relative to getExternalFilesDir(null), which is where the check
            // below reads the file.
            downloads.startDownload(server.put("/packs/maps.pak", 700_000), "packs/maps.pak", 700_000);
            downloads.startDownload(server.put("/packs/sounds.pak", 1_500_000), "packs/sounds.pak", 1_500_000);
            // runTicks installs the lambda as the tick listener, so one progress line with every
            // posted notification's title and text is printed per 200 ms tick until both downloads
            // complete.
            runTicks(downloads, downloads::isAllCompleted, () -> {
                Pair<Long, Long> total = downloads.getTotalProgress();
                StringBuilder line = new StringBuilder("tick: total " + total.first + "/" + total.second);
                for (Notification n : shadowOf(notifications).getAllNotifications()) {
                    line.append(" | notification \"").append(n.extras.getCharSequence(Notification.EXTRA_TITLE))
                            .append(": ").append(n.extras.getCharSequence(Notification.EXTRA_TEXT)).append('"');
                }
                System.out.println(line);
            });
            ArrayList<String> ids = new ArrayList<>();
            // The ids filled in here are the destination paths given to startDownload, which is
            // why each one can be used directly as a file name.
            downloads.fillWithDownloadIdMap(ids);
            for (String id : ids) {
                File file = new File(activity.getExternalFilesDir(null), id);
                // Each file is compared byte for byte with what the server holds at the same path.
                boolean same = Arrays.equals(server.file("/" + id), Files.readAllBytes(file.toPath()));
                System.out.println(id + ": progress " + downloads.getProgress(id).first + "/" + downloads.getProgress(id).second
                        + ", file " + file.length() + " bytes, same as served: " + same);
                // Clearing each item is what lets the next line report on an empty wrapper and on
                // the notifications that remain.
                downloads.clearDownload(id);
            }
            System.out.println("all completed: " + downloads.isAllCompleted()
                    + ", notifications left: " + shadowOf(notifications).getAllNotifications().size());

            // The file is made large enough that it is still downloading when the notification's
            // action is pressed after the first bytes arrive.
            downloads.startDownload(server.put("/packs/movies.pak", 20_000_000), "packs/movies.pak", 20_000_000);
            runTicks(downloads, () -> {
                DownloadManagerWrapper.DownloadItem item = downloads.getDownloadItem("packs/movies.pak");
                // A cancel sets both isCanceled and isCompleted, as the wrapper test asserts;
                // either flag ends the wait.
                return item.isCompleted || item.isCanceled;
            }, () -> {
                List<Notification> posted = shadowOf(notifications).getAllNotifications();
                // The action is pressed only once bytes have arrived and a notification exists, so
                // actions[0] is present; it is the cancel action, whose intent targets
                // CancelWorkReceiver.
                if (downloads.getProgress("packs/movies.pak").first > 0 && !posted.isEmpty()) {
                    Notification.Action cancel = posted.get(0).actions[0];
                    System.out.println("pressing the notification's \"" + cancel.title + "\" at "
                            + downloads.getProgress("packs/movies.pak").first + " bytes");
                    try {
                        cancel.actionIntent.send();
                    } catch (android.app.PendingIntent.CanceledException e) {
                        // Runnable cannot throw a checked exception, so a refused PendingIntent is
                        // rethrown unchecked.
                        throw new IllegalStateException(e);
                    }
                }
            });
            DownloadManagerWrapper.DownloadItem movies = downloads.getDownloadItem("packs/movies.pak");
            System.out.println("packs/movies.pak: canceled " + movies.isCanceled + ", completed " + movies.isCompleted
                    + ", progress " + movies.downloadedBytes + "/" + movies.totalBytes);
            downloads.clearDownload("packs/movies.pak");

            // server.url builds a URL without putting a file there, so the server's answer is not
            // 200; the wrapper then ends the item canceled and completed, which is why waiting on
            // isCompleted is enough.
            downloads.startDownload(server.url("/packs/missing.pak"), "packs/missing.pak", 1000);
            runTicks(downloads, () -> downloads.getDownloadItem("packs/missing.pak").isCompleted, () -> { });
            DownloadManagerWrapper.DownloadItem missing = downloads.getDownloadItem("packs/missing.pak");
            System.out.println("packs/missing.pak (not on the server): canceled " + missing.isCanceled
                    + ", completed " + missing.isCompleted + ", all completed: " + downloads.isAllCompleted());
            // reset runs before the try block closes the server, so no download is left pointing
            // at a closed server.
            downloads.reset();
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloadManagerWrapper")) {
            // Only the wrapper's "Work ..." and "Tick..." lines are printed, for example "Work
            // Canceled : packs/movies.pak" and "Tick ended".
            if (item.msg.startsWith("Work ") || item.msg.startsWith("Tick")) System.out.println("log: " + item.msg);
        }
    }

    private void billing(Activity activity) throws InterruptedException {
        System.out.println("== store billing");
        // The products, as the store's console holds them.
        StandInStore.registerProduct("gems_100", "inapp", "100 Gems", "$0.99");
        StandInStore.registerProduct("gems_550", "inapp", "550 Gems", "$4.99");

        // This thread polls the list while the purchase listener may add to it from another
        // thread, hence a concurrent list.
        List<String> purchaseAnswers = new java.util.concurrent.CopyOnWriteArrayList<>();
        GooglePlayBillingProvider.createBillingClient(activity, purchaseAnswers::add);
        // Each ResponseListener answer is one JSON string with "response", optional detail fields
        // and "responseData", as GooglePlayBillingResponse encodes it.
        GooglePlayBillingProvider.startConnection(answer -> System.out.println("startConnection: " + answer));
        System.out.println("isBillingClientReady: " + GooglePlayBillingProvider.isBillingClientReady());
        GooglePlayBillingProvider.getSkuList("{\"skuType\":\"inapp\",\"skuList\":[\"gems_100\",\"gems_550\"]}",
                answer -> System.out.println("getSkuList: " + answer));
        GooglePlayBillingProvider.getRemainTransactions("{\"skuType\":\"inapp\"}",
                answer -> System.out.println("getRemainTransactions: " + answer));
        GooglePlayBillingProvider.purchase(activity,
                "{\"skuType\":\"inapp\",\"sku\":\"gems_100\",\"playerId\":\"player-1042\",\"profileId\":\"knight-7\"}");
        // The purchase answers only through the listener given to createBillingClient, so the loop
        // polls for up to 100 × 20 ms, idling the main looper each time.
        for (int i = 0; i < 100 && purchaseAnswers.isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println("purchase (through the purchase listener): " + purchaseAnswers);
        // The token here does not come from the purchase answer above, so consume's answer shows
        // how the store treats that token.
        GooglePlayBillingProvider.consume("{\"skuType\":\"inapp\",\"purchaseToken\":\"token-the-game-kept\"}",
                answer -> System.out.println("consume: " + answer));
        GooglePlayBillingProvider.showInAppMessage(activity, answer -> System.out.println("showInAppMessage: " + answer));
    }

    private void expansionDownloadOnAlarm(Activity activity) throws Exception {
        System.out.println("== expansion download on alarm");
        android.app.Application app = activity.getApplication();
        Intent alarm = new Intent(app, AlarmReceiver.class).putExtra("retry", 1);
        // The broadcast is delivered only when the main looper is idled on the next line; retry=1
        // should reappear on the started service's intent.
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        // getNextStartedService returns the next intent passed to startService, or null if none is
        // left.
        Intent started = shadowOf(app).getNextStartedService();
        System.out.println("no expansion file: alarm started " + started.getComponent().getClassName()
                + " with retry=" + started.getIntExtra("retry", 0));
        // The service is built with the intent the receiver used, then created and given
        // startCommand with flags 0 and start id 1, as the system would.
        android.app.Service service = Robolectric.buildService(OBBDownloaderService.class, started).create().startCommand(0, 1).get();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("DownloaderService")) {
            System.out.println("DownloaderService: " + item.msg);
        }
        // isStoppedBySelf tells whether the service called stopSelf while handling that start.
        System.out.println("service stopped itself: " + shadowOf(service).isStoppedBySelf());

        // The expansion file is named main.<version>.<package>.obb in the OBB directory; writing
        // any bytes there makes it present for the second alarm.
        File mainFile = new File(app.getObbDir(), "main.1." + app.getPackageName() + ".obb");
        Files.write(mainFile.toPath(), new byte[] {1, 2, 3});
        app.sendBroadcast(alarm);
        shadowOf(Looper.getMainLooper()).idle();
        Intent none = shadowOf(app).getNextStartedService();
        // With the file present, the same alarm should start no service, which prints as "nothing"
        // when the queue is empty.
        System.out.println(mainFile.getName() + " present: alarm started " + (none == null ? "nothing" : none.getComponent()));
    }

    /** Lets the wrapper's 200 ms ticks run, in step with the clock, until done answers true. */
    private static void runTicks(DownloadManagerWrapper downloads, BooleanSupplier done, Runnable eachTick) throws InterruptedException {
        // The Runnable is adapted to the tick listener; it replaces any listener set before.
        downloads.setOnTickListener(eachTick::run);
        // Up to 150 passes: each sleeps 200 ms of real time so the download threads move on, then
        // advances the looper clock by 200 ms so one wrapper tick runs, for about 30 s at most.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(200);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        // One more tick after done so the tick that records the final state also runs.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        // Clearing the listener stops this section's printer from running on ticks that come
        // later.
        downloads.setOnTickListener(null);
    }

    private static List<View> windows(Activity activity) {
        ShadowWindowManagerImpl windowManager = (ShadowWindowManagerImpl) shadowOf(activity.getWindowManager());
        // The returned views include the activity's own window as well as any toast windows.
        return windowManager.getViews();
    }

    /** Runs the main looper until the activity's window manager holds count views beside the activity's own. */
    private static List<View> waitForWindows(Activity activity, int count) throws InterruptedException {
        // Gives up after 100 tries of 50 ms and returns whatever windows exist, without failing.
        for (int i = 0; i < 100; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (windows(activity).size() == count + 1) break;
            Thread.sleep(50);
        }
        return windows(activity);
    }

    private static String describe(List<View> views) {
        StringBuilder text = new StringBuilder();
        for (View view : views) {
            // Only TextViews add text; each is quoted and the quoted texts are joined without
            // separators.
            if (view instanceof android.widget.TextView) text.append('"').append(((android.widget.TextView) view).getText()).append('"');
        }
        return text.toString();
    }
}
