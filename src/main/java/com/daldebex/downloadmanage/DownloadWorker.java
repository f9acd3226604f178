/*
 * Runs one background download as a WorkManager Worker. It reads a URL and a relative destination
 * path from its input data, requests the URL over HTTP, and streams the body in 8 KB chunks into a
 * file under the app's external files directory. It reports progress and the final outcome through
 * two static listeners keyed by destPath, which DownloadManagerWrapper sets in its constructor and
 * matches against its own map. Because those listeners are static, every worker reports to
 * whichever wrapper set them last, and a null listener simply skips reporting.
 */
package com.daldebex.downloadmanage;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadWorker extends Worker {

    public DownloadWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    /**
     * Static, so they are shared by all workers; each new DownloadManagerWrapper replaces them.
     */
    public static ProgressListener progressListener;
    public static CompleteListener completeListener;

    @NonNull
    @Override
    public ListenableWorker.a_2 doWork() {
        String urlString = getInputData().j("url");
        String destPath = getInputData().j("destPath");

        // Missing input ends the work here without calling completeListener, so the wrapper hears
        // no outcome for this item.
        if(urlString == null || destPath == null)
        {
            Log.d("DownloadManagerWrapper", "Work Start Failed: " + destPath);
            return ListenableWorker.a_2.a();
        }

        Log.d("DownloadManagerWrapper", "Work Started: " + destPath);

        HttpURLConnection connection = null;
        InputStream input = null;
        FileOutputStream output = null;
        try
        {
            URL url = new URL(urlString);

            connection = (HttpURLConnection)url.openConnection();
            connection.connect();

            int response = connection.getResponseCode();
            // Any status other than 200 fails the item, as an exception does.
            if(response != HttpURLConnection.HTTP_OK)
            {
                Log.d("DownloadManagerWrapper", "Work Connection Failed: " + destPath);
                if(completeListener != null)
                {
                    completeListener.onProgressComplete(destPath, false);
                }
                return ListenableWorker.a_2.a();
            }

            // getContentLength gives -1 when the length is unknown; then no progress is reported,
            // and the wrapper learns of completion only through completeListener.
            long totalBytes = connection.getContentLength();

            File file = new File(getApplicationContext().getExternalFilesDir(null), destPath);
            File parent = file.getParentFile();

            // Missing directories are created; if creation fails, the FileOutputStream below
            // throws and the catch reports failure.
            if(parent != null && !parent.exists())
                parent.mkdirs();

            input = new BufferedInputStream(connection.getInputStream());
            output = new FileOutputStream(file);

            byte[] data = new byte[8192];
            Log.d("DownloadManagerWrapper", "Work StreamWriteStart: " + destPath);

            int count;
            long downloadedBytes = 0;
            boolean isCompleted = true;
            while((count = input.read(data)) != -1)
            {
                downloadedBytes += count;
                // Becomes true when the work is stopped, for example by a cancel; the loop then
                // ends with isCompleted false, which completeListener reports as a failure.
                if(isStopped())
                {
                    Log.d("DownloadManagerWrapper", "Work Canceled : " + destPath);
                    isCompleted = false;
                    break;
                }
                    // Reported before the chunk is written, with destPath as both key and path;
                    // e.g. a 20,000-byte file read in full buffers reports 8,192, 16,384, then
                    // 20,000.
                    if(totalBytes > 0 && progressListener != null)
                {
                    progressListener.onProgressUpdate(destPath, destPath, downloadedBytes, totalBytes);
                }

                output.write(data, 0, count);
            }

            output.flush();
            output.close();
            input.close();

            Log.d("DownloadManagerWrapper", "Work Done: " + destPath);

            if(completeListener != null)
            {
                // A stop still reaches this point, so isCompleted is what tells the listener
                // whether the file is whole.
                completeListener.onProgressComplete(destPath, isCompleted);
            }

            return ListenableWorker.a_2.c();
        }catch (Exception e)
        {
            e.printStackTrace();
            Log.d("DownloadManagerWrapper", "Work Failed: " + destPath);

            if(completeListener != null)
            {
                completeListener.onProgressComplete(destPath, false);
            }

            return ListenableWorker.a_2.a();
        }finally
        {
            // Closes what a failure left open; closing again after the normal close does nothing.
            try
            {
                if(output != null) output.close();
                if(input != null) input.close();
            }catch (IOException ignored)
            {
            }
            // Runs on every path after the connection was opened, including the early return for a
            // status other than 200.
            if(connection != null) connection.disconnect();
        }
    }

    public interface ProgressListener
    {
        /**
         * The worker passes destPath for both key and path; progress is reported only while the
         * content length is known.
         */
        void onProgressUpdate(String key, String path, long progress, long totalBytes);
    }

    public interface CompleteListener
    {
        /**
         * isCompleted is false after a status other than 200, after an exception, or when the
         * worker was stopped mid-download.
         */
        void onProgressComplete(String key, boolean isCompleted);
    }
}
