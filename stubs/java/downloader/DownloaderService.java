/*
 * Stand-in for the expansion-file downloader library's service, which the app's downloader
 * service extends. It would download the expansion files from the location the store's licence
 * service gives; that service is not rebuilt, and its stand-in always refuses, so this service
 * downloads nothing, logs why and stops itself.
 */
package downloader;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

public abstract class DownloaderService extends Service {
    /** The licence service's refusal. */
    static final int NOT_LICENSED = 0x0231;

    /** Stand-in for the store's licence service: it always refuses. */
    static int checkLicence(String packageName) {
        return NOT_LICENSED;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        int answer = checkLicence(getPackageName());
        Log.w("DownloaderService", "Licence service refused " + getPackageName() + " (" + answer
                + "): no expansion file location, nothing downloaded.");
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
