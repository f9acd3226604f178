/*
 * Checks that AlarmReceiver, given a broadcast with a retry count, starts OBBDownloaderService
 * only when the main expansion file is missing from the app's OBB folder. The alarm helper sends
 * the broadcast, drains the main looper so the receiver runs, and returns the next started service
 * intent, or null when none was started.
 */
package com.solberen.knights.legends;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AlarmReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent alarm() {
        app.sendBroadcast(new Intent(app, AlarmReceiver.class).putExtra("retry", 2));
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(app).getNextStartedService();
    }

    @Test
    public void alarmStartsTheDownloaderWhenTheExpansionFileIsMissing() {
        Intent started = alarm();

        assertEquals(OBBDownloaderService.class.getName(), started.getComponent().getClassName());
        // The retry value 2 set in alarm() must reach the service unchanged.
        assertEquals(2, started.getIntExtra("retry", 0));
    }

    @Test
    public void alarmStartsNothingWhenTheExpansionFileIsPresent() throws Exception {
        // A one-byte file with this name is enough for the receiver to start nothing.
        Files.write(new File(app.getObbDir(), "main.1.com.solberen.knights.legends.obb").toPath(), new byte[] {1});

        assertNull(alarm());
    }
}
