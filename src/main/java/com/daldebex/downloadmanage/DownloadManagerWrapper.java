package com.daldebex.downloadmanage;

import android.Manifest;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;
import android.util.Pair;

import androidx.core.app.j_2;
import androidx.core.app.m_2;
import androidx.core.content.a_2;
import androidx.work.e_2;
import androidx.work.f_2;
import androidx.work.o_2;
import androidx.work.p_2;
import androidx.work.v_2;
import androidx.work.w_2;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;

/**
 * Drives background downloads from a main-thread tick. It enqueues up to ten items per pass,
 * tracks progress from DownloadWorker callbacks and posts one shared progress notification.
 */
public class DownloadManagerWrapper {
    /**
     * Stores the most recently created instance of this class as a WeakReference.
     * This is used by CancelWorkReceiver to access the latest download manager instance
     * for cancel operations.
     */
    static WeakReference<DownloadManagerWrapper> lastInstance;
    // Interval (in ms) between tick updates
    private final long tickInterval = 200; // milliseconds

    // Tag used for grouping download works
    private final String workTag = "NativeBackgroundDownload";
    // Id used for download notification
    static final int NOTIFICATION_ID = 22424;
    // ID of the Android notification channel
    private static final String CHANNEL_ID = "download_channel";

    // Interval (in ms) between progress notification updates
    private final long notificationInterval = 200;
    // Time remaining until next progress notification
    private long notificationIntervalRemains = 0;

    // Total downloaded bytes and uptime at the last progress notification (for speed calculation)
    private long lastDownloadedBytes = 0;
    private long lastNotificationTime = 0;
    // Stores the last calculated download speed (bytes per second)
    private long lastSpeed = 0;

    private final Context context;

    // Set to true when all downloads are completed
    private boolean allCompleted = false;

    /**
     * Internal class to store a single download item.
     */
    public static class DownloadItem
    {
        public String url;
        public String destPath;
        /**
         * Stays 0 until the worker reports progress, which it does only when the content length is
         * known.
         */
        public long totalBytes;
        public long downloadedBytes;
        /**
         * isRequested is true from enqueue until its result arrives. isStarted turns true only if
         * the enqueue succeeded.
         */
        public boolean isRequested;
        public boolean isStarted;
        public boolean isCompleted;
        public boolean isCanceled;
        public UUID uuid;
        /**
         * Used as the notification maximum while totalBytes is still 0.
         */
        public long estimatedBytes = 0;

        public DownloadItem(String url, String path) {
            this.totalBytes = 0;
            this.downloadedBytes = 0;
            this.isRequested = false;
            this.isStarted = false;
            this.isCompleted = false;
            this.isCanceled = false;
            this.url = url;
            this.destPath = path;
        }
    }

    // Map of destination path to DownloadItem
    private final ConcurrentHashMap<String, DownloadItem> downloadIdMap;

    // Listener to be called when a download completes
    private OnDownloadCompleteListener onDownloadCompleteListener;

    // Handler for periodic tick posted on main thread
    private final Handler handler;
    // Runnable for periodic tick
    private Runnable tickRunnable;

    /**
     * Listener interface for when a download completes.
     */
    public interface OnDownloadCompleteListener {
        /**
         * Called when a download completes.
         * @param destPath The destination path of the downloaded file.
         * @param item The DownloadItem that completed.
         */
        void onDownloadComplete(String destPath, DownloadItem item);
    }

    /**
     * Listener interface for tick events (periodic update).
     */
    public interface OnTickListener {
        /**
         * Called on each tick.
         */
        void onTick(); // tick을 받는 리스너
    }

    // Listener to be called on each tick
    private OnTickListener onTickListener;

    // WorkManager instance for background download tasks
    private w_2 workManager;
    // NotificationManager for showing download progress notifications
    private final m_2 notificationManager;

    /**
     * Inner class for localization/string formatting settings.
     */
    private class LocalizationSetting
    {
        String sizeB = "B"; // Byte(s)
        String sizeK = "KB"; // KiloByte(s)
        String sizeM = "MB"; // MegaByte(s)
        String sizeG = "GB"; // GigaByte(s)
        String speedB = "B/s"; // Byte(s) Per Second
        String speedK = "KB/s"; // KiloByte(s) Per Second
        String speedM = "MB/s"; // MegaByte(s) Per Second
        String speedG = "GB/s"; // GigaByte(s) Per Second
        String thousandSeperator = ",";
        String decimalSeperator = ".";
    }
    private final LocalizationSetting localizationSetting;

    /**
     * Inner class for notification settings (title, text, silent mode).
     */
    private class NotiSetting
    {
        boolean isSilent = false;
        String title;
        String desc;
        String channelName;
        String channelDesc;
    }
    private final NotiSetting notificationSettings;
    // Intent for the cancel broadcast
    private final Intent cancelIntent;

    /**
     * Constructor for DownloadManagerWrapper.
     * Initializes system services, listeners, and state.
     */
    public DownloadManagerWrapper(Context context) {
        localizationSetting = new LocalizationSetting();
        notificationSettings = new NotiSetting();
        this.context = context;
        context.getSystemService(Context.DOWNLOAD_SERVICE);
        downloadIdMap = new ConcurrentHashMap<>();
        handler = new Handler(Looper.getMainLooper());

        // Set up DownloadWorker progress and completion listeners
        DownloadWorker.progressListener = new DownloadWorker.ProgressListener() {
            @Override
            public void onProgressUpdate(String key, String path, long downloaded, long total) {
                DownloadItem item = downloadIdMap.get(key);
                // Items removed by clearDownload or reset are ignored here.
                if (item == null) return;

                item.downloadedBytes = downloaded;
                item.totalBytes = total;
            }
        };

        DownloadWorker.completeListener = new DownloadWorker.CompleteListener() {
            @Override
            public void onProgressComplete(String key, boolean success) {
                DownloadItem item = downloadIdMap.get(key);
                if (item == null) return;

                // Handed to the main thread, where the tick may have seen the completion first,
                // so that onDownloadCompleteListener is called once for each completed download.
                // A stopped or failed worker leaves the item completed and canceled.
                handler.post(() -> {
                    if (item.isCompleted) return;
                    item.isCompleted = true;
                    item.isCanceled = !success;
                    if (success && onDownloadCompleteListener != null) {
                        onDownloadCompleteListener.onDownloadComplete(item.destPath, item);
                    }
                });
            }
        };

        workManager = w_2.h(context);
        notificationManager = m_2.e(context);

        cancelIntent = new Intent(context, CancelWorkReceiver.class);

        // Each new instance replaces the one CancelWorkReceiver acts on.
        DownloadManagerWrapper.lastInstance = new WeakReference<>(this);
    }

    /**
     * Converts a byte count to a human-readable string with units.
     * @param byteCount The number of bytes.
     * @param isSpeed Whether to use speed units (e.g., KB/s)
     * @return Formatted string.
     */
    private String byteToString(long byteCount, boolean isSpeed) {
        String unit = isSpeed ? localizationSetting.speedB : localizationSetting.sizeB;
        float count = byteCount;

        // Units step by 1000, not 1024: 1500 bytes gives "1.50KB" and 1,234,567 bytes gives
        // "1.23MB".
        if (count > 1000f) {
            count = count / 1000f;
            unit = isSpeed ? localizationSetting.speedK : localizationSetting.sizeK;
        }

        if (count > 1000f) {
            count = count / 1000f;
            unit = isSpeed ? localizationSetting.speedM : localizationSetting.sizeM;
        }

        if (count > 1000f) {
            count = count / 1000f;
            unit = isSpeed ? localizationSetting.speedG : localizationSetting.sizeG;
        }

        String value = "";
        float countBy1000 = count / 1000f;
        // True only above 1000 at the GB step, the last unit.
        if(countBy1000 > 1f)
        {
            value += String.format("%d%s",(int)countBy1000,localizationSetting.thousandSeperator);
        }
        value +=  String.format("%d", (int)(count % 1000f));
        // Two decimals, truncated rather than rounded. Whole values print none, e.g. "999B".
        float countDecimal = count - (int)count;
        if(countDecimal > 0f)
        {
            value += String.format("%s%02d",localizationSetting.decimalSeperator,(int)(countDecimal * 100f));
        }
        value += String.format("%s",unit);
        return value;
    }

    /**
     * Sets localization/string formatting settings.
     * All parameters are used to format byte/speed strings for display.
     */
    public void setLocalizationSettings(String textSizeB, String textSizeK, String textSizeM, String textSizeG, String textSpeedB, String textSpeedK, String textSpeedM, String textSpeedG, String thousandSeperator, String decimalSeperator)
    {
        localizationSetting.sizeB = textSizeB;
        localizationSetting.sizeK = textSizeK;
        localizationSetting.sizeM = textSizeM;
        localizationSetting.sizeG = textSizeG;
        localizationSetting.speedB = textSpeedB;
        localizationSetting.speedK = textSpeedK;
        localizationSetting.speedM = textSpeedM;
        localizationSetting.speedG = textSpeedG;
        localizationSetting.thousandSeperator = thousandSeperator;
        localizationSetting.decimalSeperator = decimalSeperator;
    }

    /**
     * NotificationChannel requires API level 26. Unless silent, this must be called before the
     * first progress notification, because desc is read with isEmpty().
     */
    public void setNotiSettings(boolean isSilent, String title, String desc, String channelName, String channelDesc)
    {
        notificationSettings.isSilent = isSilent;
        notificationSettings.title = title;
        notificationSettings.desc = desc;
        notificationSettings.channelName = channelName;
        notificationSettings.channelDesc = channelDesc;
        NotificationChannel channel = new NotificationChannel(CHANNEL_ID, notificationSettings.channelName, NotificationManager.IMPORTANCE_DEFAULT);
        channel.enableVibration(false);
        channel.enableLights(false);
        channel.setSound(null, null);
        channel.setShowBadge(false);
        channel.setDescription(notificationSettings.channelDesc);
        notificationManager.d(channel);
    }

    /**
     * Starts the periodic tick runnable.
     */
    private void startTick() {
        // Reposts itself every tickInterval only while updateTickState returns true. When it
        // returns false, stopTick has already cleared tickRunnable.
        tickRunnable = new Runnable() {
            @Override
            public void run() {
                updateProgress();
                if (onTickListener != null) {
                    onTickListener.onTick(); // tick마다 콜백
                }

                if(updateTickState()) {
                    handler.postDelayed(this, tickInterval);
                }
            }
        };
        // Runs on the main looper, so updateProgress and onTick always run on the main thread.
        handler.post(tickRunnable);
    }

    /**
     * Stops the periodic tick runnable.
     */
    private void stopTick() {
        if (tickRunnable != null) {
            // Removes a pending repost. Clearing tickRunnable lets updateTickState start a fresh
            // tick later.
            handler.removeCallbacks(tickRunnable);
            tickRunnable = null;
        }

        cancelNotification();

        Log.d("DownloadManagerWrapper", "Tick stopped");
    }
    /**
     * Each tick detects completion by byte count, enqueues pending items, recomputes allCompleted
     * and throttles the notification.
     */
    private void updateProgress() {
        int progressingCount = 0;

        boolean isEveryCompleted = true;

        for (DownloadItem item : downloadIdMap.values()) {
            // Completion seen here by byte count, for items with a known length, fires
            // onDownloadCompleteListener; the worker's own completion fires it otherwise.
            if (item.totalBytes > 0 && item.downloadedBytes == item.totalBytes && !item.isCompleted) {
                item.isCompleted = true;

                if (onDownloadCompleteListener != null) {
                    Log.d("DownloadManagerWrapper", "DownloadComplete under updating progress");

                    onDownloadCompleteListener.onDownloadComplete(item.destPath, item);
                }
            }

            // Canceled items count as finished, and an empty map leaves allCompleted true.
            if(!item.isCompleted && !item.isCanceled)
            {
                isEveryCompleted = false;
            }

            // Counts only items visited so far plus those enqueued in this pass, so the cap of ten
            // is checked against earlier items in map iteration order.
            if(item.isStarted && !item.isCompleted)
            {
                progressingCount++;
            }

            int maxParallel = 10;

            if (!item.isStarted && !item.isRequested && !item.isCanceled && progressingCount < maxParallel) {
                e_2 inputData = new e_2.a_2()
                        .e("url", item.url)
                        .e("destPath", item.destPath)
                        .a();

                o_2 workRequest = new o_2.a_2(DownloadWorker.class)
                        .f(inputData)
                        .a(workTag)
                        .b();

                // Kept so cancelDownload can refer to this work later.
                item.uuid = workRequest.a();

                p_2 pendingLast = workManager.f(item.destPath, f_2.REPLACE, workRequest);

                // Keeps later ticks from enqueuing the item again before its result arrives. Set
                // before the callback is added, which runs at once if the result is already there.
                item.isRequested = true;
                // Runnable::run runs the callback on whichever thread completes the result, not
                // necessarily the main thread.
                pendingLast.getResult().a(() -> {
                    try {
                        pendingLast.getResult().get();
                        Log.d("DownloadManagerWrapper", "Work enqueued: " + item.destPath);
                        item.isRequested = false;
                        item.isStarted = true;
                    } catch (ExecutionException | InterruptedException e) {
                        Log.d("DownloadManagerWrapper", "Work enqueue failed: " + item.destPath);
                        String msg = e.getMessage();
                        if(msg != null)
                        {
                            Log.d("DownloadManagerWrapper", msg);
                        }
                        item.isRequested = false;
                    }
                }, Runnable::run); // Executor

                progressingCount++;
            }
        }

        allCompleted = isEveryCompleted;

        if(allCompleted)
        {
            cancelNotification();
        }else
        {
            if(!notificationSettings.isSilent)
            {
                // With both intervals at 200 ms, the notification is posted every second tick,
                // i.e. every 400 ms.
                notificationIntervalRemains += tickInterval;
                if(notificationIntervalRemains > notificationInterval)
                {
                    showProgressNotification();
                    notificationIntervalRemains = 0;
                }
            }
        }
    }

    /**
     * Updates the tick state: starts or stops the tick runnable as needed.
     * Returns true if any downloads are still in progress or not started.
     */
    private boolean updateTickState() {
        boolean isTickStarted = tickRunnable != null;

        boolean isTickRequired = false;
        for(DownloadItem item : downloadIdMap.values())
        {
            if(!item.isCompleted || (!item.isStarted && !item.isCanceled))
            {
                // Tick is required if any item is not completed, or not started and not canceled
                isTickRequired = true;
                break;
            }
        }

        // Inside the running tick, tickRunnable is set, so this never starts a second runnable
        // there.
        if(isTickRequired && !isTickStarted)
        {
            Log.d("DownloadManagerWrapper", "Tick started");
            startTick();
        }
        if(!isTickRequired && isTickStarted)
        {
            Log.d("DownloadManagerWrapper", "Tick ended");
            stopTick();
        }

        // An empty map needs no tick, so this returns false.
        return isTickRequired;
    }

    /**
     * Starts a new download from the given URL to the given destination path.
     * @param url Source URL of the download.
     * @param path Destination file path, also used as the download key.
     * @return The key for this download.
     */
    public String startDownload(String url, String path, long estimatedBytes)
    {
        DownloadItem item = new DownloadItem(url, path);
        item.estimatedBytes = estimatedBytes;
        // A second call with the same path replaces the earlier item. Worker callbacks for the
        // earlier work then update the new item.
        downloadIdMap.put(path, item);

        Log.d("DownloadManagerWrapper", "Start download: " + path);

        // Starts the tick if none is running. Enqueuing happens on its first pass.
        updateTickState();

        return path;
    }

    /**
     * Gets the download progress for a given key.
     * @param downloadId The download key.
     * @return Pair of downloaded bytes and total bytes, or null if not found.
     */
    public Pair<Long, Long> getProgress(String downloadId) {
        DownloadItem item = downloadIdMap.get(downloadId);
        if(item != null) {
            return new Pair<Long, Long>(item.downloadedBytes, item.totalBytes);
        }
        return null;
    }

    /**
     * Gets the total progress for all downloads.
     * @return Pair of total downloaded bytes and total bytes.
     */
    public Pair<Long, Long> getTotalProgress()
    {
        long totalBytes = 0;
        long downloadedBytes = 0;

        for(DownloadItem item : downloadIdMap.values())
        {
            // Items without a known length add 0 to both sums.
            totalBytes += item.totalBytes;
            downloadedBytes += item.downloadedBytes;
        }

        return new Pair<>(downloadedBytes, totalBytes);
    }

    /**
     * Gets a DownloadItem for a given key.
     * @param downloadId The download key.
     * @return The DownloadItem, or null if not found.
     */
    public DownloadItem getDownloadItem(String downloadId) {
        return downloadIdMap.get(downloadId);
    }

    /**
     * Sets a listener to be notified when a download completes.
     */
    public void setOnDownloadCompleteListener(OnDownloadCompleteListener listener)
    {
        onDownloadCompleteListener = listener;
    }

    /**
     * Sets a listener to be called on each tick.
     */
    public void setOnTickListener(OnTickListener listener) {
        onTickListener = listener;
    }

    /**
     * Prints the current stack trace for debugging.
     */
    public void printStackTrace() {
        StackTraceElement[] stackTraceElements = new Throwable().getStackTrace();
        for (StackTraceElement element : stackTraceElements) {
            Log.d("DownloadManagerWrapper", element.toString());
        }
    }

    /**
     * Clears all downloads and resets the state.
     */
    public void reset()
    {
        stopTick();

        cancelDownloadAll();

        lastDownloadedBytes = 0;

        downloadIdMap.clear();
    }

    /**
     * Cancels a single download by key.
     */
    public void cancelDownload(String downloadId)
    {
        Log.d("DownloadManagerWrapper", "Cancel download: " + downloadId);
        // Logs the caller's stack on every cancel, including each item during cancelDownloadAll.
        printStackTrace();

        DownloadItem item = downloadIdMap.get(downloadId);
        if(item == null) return;

        UUID uuid = item.uuid;
        if(uuid != null)
        {
            v_2 workInfo = workManager.i(uuid).f();
            if(workInfo != null)
            {
                Log.d("DownloadManagerWrapper", downloadId + " WorkStatus: "+ workInfo.a());
            }
        }

        // Marking it completed and canceled stops updateProgress from enqueuing it and counts it
        // as finished.
        item.isCanceled = true;
        item.isCompleted = true;
        // An item that no tick has enqueued yet has no work to cancel.
        if(uuid != null)
            workManager.c(uuid);
    }

    /**
     * Cancels all downloads and work requests.
     */
    public void cancelDownloadAll()
    {
        for(DownloadItem item : downloadIdMap.values())
        {
            // ConcurrentHashMap iteration tolerates changes made during the loop.
            cancelDownload(item.destPath);
        }

        if(workManager != null)
            workManager.a(workTag);
    }

    /**
     * Clears a download from the internal map by key.
     */
    public void clearDownload(String downloadId) {
        // Does not stop running work. Its later worker callbacks find no item and are ignored.
        downloadIdMap.remove(downloadId);
    }

    /**
     * Checks if all downloads are completed.
     */
    public boolean isAllCompleted() {
        // Updated only by updateProgress, so it is false before the first tick and stale once the
        // tick stops.
        return allCompleted;
    }

    /**
     * Fills the provided ArrayList with all current download keys.
     */
    public void fillWithDownloadIdMap(ArrayList<String> arrayList)
    {
        arrayList.clear();
        for(String id : downloadIdMap.keySet())
        {
            arrayList.add(id);
        }
    }

    /**
     * Shows a progress notification for all downloads.
     */
    public void showProgressNotification()
    {
        long progress = 0;
        long maxProgress = 0;
        // Unknown-length items add estimatedBytes to the maximum until their real length arrives.
        for(DownloadItem item : downloadIdMap.values())
        {
            progress += item.downloadedBytes;
            if(item.totalBytes > 0)
            {
                maxProgress += item.totalBytes;
            }else
            {
                maxProgress += item.estimatedBytes;
            }
        }

        // Bytes since the last notification over the milliseconds since then, e.g. 200,000 bytes
        // in 400 ms give 500,000 B/s.
        long now = SystemClock.uptimeMillis();
        long speed = (progress - lastDownloadedBytes) * 1000 / Math.max(1, now - lastNotificationTime); // Speed bytes per sec
        lastDownloadedBytes = progress;
        lastNotificationTime = now;

        // Average of the current and the previous speed
        long average = (lastSpeed + speed) / 2;
        lastSpeed = speed;

        // Kilobytes as int stay within range up to about 2.1 TB.
        int progressKBytes = (int)(progress / 1000);
        int maxProgressKBytes = (int)(maxProgress / 1000);

        String desc;
        // desc must have been set by setNotiSettings, since a null value throws here.
        if(notificationSettings.desc.isEmpty())
        {
            desc = String.format("%s/%s %s", byteToString(progress, false), byteToString(maxProgress, false), byteToString(average, true));
        }
        else
        {
            desc = String.format("%s\n %s/%s %s", notificationSettings.desc, byteToString(progress, false), byteToString(maxProgress, false), byteToString(average, true));
        }

        PendingIntent cancelPendingIntent = PendingIntent.getBroadcast(
                context, 0, cancelIntent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
        );

        // Looks up a drawable named push_icon in the app package. getIdentifier returns 0 when it
        // is missing.
        int iconResId = context.getResources().getIdentifier("push_icon", "drawable", context.getPackageName());

        j_2.e_2 builder = new j_2.e_2(context, CHANNEL_ID)
            .l(notificationSettings.title)
            .k(desc)
                .B(iconResId)
                .s(BitmapFactory.decodeResource(context.getResources(), iconResId))
                .y(1)
            .x(true)
            .z(maxProgressKBytes, progressKBytes, false)
            .a(iconResId, context.getString(android.R.string.cancel), cancelPendingIntent);

        // This check comes after the speed state is updated, so skipped notifications still
        // advance lastDownloadedBytes and lastSpeed.
        if (a_2.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // Notification permission not granted
            return;
        }

        // A fixed id makes each post replace the previous notification.
        notificationManager.g(NOTIFICATION_ID, builder.b());
    }

    /**
     * Cancels the download notification.
     */
    public void cancelNotification()
    {
        if(notificationManager != null)
            notificationManager.b(NOTIFICATION_ID);
    }
}
