/*
 * Stand-in for the expansion-file downloader library's launcher, under the name the code calls:
 * it starts the downloader service when the main expansion file of the installed version is not
 * in the app's OBB folder.
 */
package downloader;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.io.File;

public final class DownloadServiceLauncher {
    private DownloadServiceLauncher() {
    }

    /** Starts serviceClass with intent's extras unless main.VERSION.PACKAGE.obb is in the OBB folder. */
    public static void start(Context context, Intent intent, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException {
        PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        File mainFile = new File(context.getObbDir(),
                "main." + info.getLongVersionCode() + "." + context.getPackageName() + ".obb");
        if (mainFile.exists()) {
            return;
        }
        Intent service = new Intent(context, serviceClass);
        if (intent.getExtras() != null) {
            service.putExtras(intent.getExtras());
        }
        context.startService(service);
    }
}
