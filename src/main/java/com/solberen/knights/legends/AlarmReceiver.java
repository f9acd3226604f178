/*
 * Handles a broadcast by starting OBBDownloaderService through DownloadServiceLauncher, printing
 * the stack trace if a NameNotFoundException is thrown.
 */
package com.solberen.knights.legends;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import downloader.DownloadServiceLauncher;

public class AlarmReceiver extends BroadcastReceiver
{
    @Override
    public void onReceive(Context context, Intent intent)
    {
        try
        {
            // Passes the received context and intent along with the service class to start.
            DownloadServiceLauncher.start(context, intent, OBBDownloaderService.class);
            return;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            e.printStackTrace();
        }
    }
}
