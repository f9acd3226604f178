package com.daldebex.downloadmanage;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * BroadcastReceiver that handles the cancel broadcast for downloads.
 *
 * <p>When invoked, it calls the cancelDownloadAll() method on the
 * most recent DownloadManagerWrapper instance to stop all ongoing downloads.</p>
 */
public class CancelWorkReceiver extends BroadcastReceiver {

    /**
     * Called when the broadcast intent is received.
     *
     * @param context Application context.
     * @param intent The received broadcast intent.
     */
    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("DownloadManagerWrapper", "CancelWorkReceiver.onReceive()");
        // Cancel all running download tasks through the last active DownloadManagerWrapper instance
        DownloadManagerWrapper wrapper = DownloadManagerWrapper.lastInstance != null
                ? DownloadManagerWrapper.lastInstance.get()
                : null;
        // lastInstance is set only by the DownloadManagerWrapper constructor. If none was created,
        // or the last one was garbage collected, the broadcast does nothing.
        if (wrapper == null) return;
        // This marks every item canceled and completed.
        wrapper.cancelDownloadAll();
    }
}
