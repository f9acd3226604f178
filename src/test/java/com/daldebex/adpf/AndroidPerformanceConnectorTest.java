/*
 * Checks the performance connector through host classes that record what it asks of the power and
 * hint managers. setUp resets their static recordings before building a fresh activity, so values
 * from an earlier test never show up in a later one. Each test calls the connector as the engine
 * would, then asserts on the recorded thermal statuses, the hint sessions and the work reported to
 * them.
 */
package com.daldebex.adpf;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.PowerManager;

import host.ShadowAndroidPerformanceConnector;
import host.ShadowPerformanceHintManager;
import host.ShadowPerformanceHintManager.HintSession;
import host.ShadowThermalPowerManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AndroidPerformanceConnectorTest {
    private Activity activity;
    private PowerManager powerManager;
    /**
     * JUnit makes a new test instance per method, so each test starts with a fresh connector.
     */
    private final AndroidPerformanceConnector connector = new AndroidPerformanceConnector();

    @Before
    public void setUp() {
        ShadowAndroidPerformanceConnector.reset();
        ShadowPerformanceHintManager.reset();
        ShadowThermalPowerManager.reset();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        powerManager = activity.getSystemService(PowerManager.class);
    }

    @Test
    public void thermalStatusChangesReachTheEngine() {
        connector.InitializePowerManager(activity);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_SEVERE);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_LIGHT);
        shadowOf(Looper.getMainLooper()).idle();

        // The engine receives raw status ints in the order they were set: SEVERE is 3 and LIGHT is
        // 1.
        assertEquals(Arrays.asList(3, 1), ShadowAndroidPerformanceConnector.received);
    }

    @Test
    public void headroomAndStatusAreTheDevicesValues() {
        ShadowThermalPowerManager.setThermalHeadroom(0.42f);
        shadowOf(powerManager).setCurrentThermalStatus(PowerManager.THERMAL_STATUS_MODERATE);

        // A delta of 0 demands the exact headroom value, so the connector must pass it through
        // unchanged.
        assertEquals(0.42f, connector.UpdateThermalStatusHeadRoom(activity), 0f);
        assertEquals(PowerManager.THERMAL_STATUS_MODERATE, connector.GetThermalStatus(activity));
    }

    @Test
    public void hintSessionsSeparateTheGameThreadFromRenderAndGpu() {
        // The game thread 11 must get a session of its own, and render 12 and GPU 13 must share
        // the second one.
        connector.InitializePerformanceHintManager(activity, 11, 12, 13);

        assertEquals(2, ShadowPerformanceHintManager.sessions.size());
        HintSession game = ShadowPerformanceHintManager.sessions.get(0);
        HintSession render = ShadowPerformanceHintManager.sessions.get(1);
        assertArrayEquals(new int[] {11}, game.threadIds);
        assertArrayEquals(new int[] {12, 13}, render.threadIds);
        // Both sessions start with the same default target until an update asks for another.
        assertEquals(16666666L, game.targetWorkDurationNanos);
        assertEquals(16666666L, render.targetWorkDurationNanos);
        // The connector keeps the manager's preferred update rate for later use.
        assertEquals(ShadowPerformanceHintManager.PREFERRED_UPDATE_RATE_NANOS, connector.preferredUpdateRateNanos);
    }

    @Test
    public void updatesReportTheWorkAndChangeTheTargetOnlyWhenAsked() {
        connector.InitializePerformanceHintManager(activity, 11, 12, 13);
        HintSession game = ShadowPerformanceHintManager.sessions.get(0);
        HintSession render = ShadowPerformanceHintManager.sessions.get(1);

        // false keeps the game target at its default even though 33_333_333 is passed; only the
        // render update with true applies it.
        connector.UpdatePerfHintGameSession(10_000_000L, false, 33_333_333L);
        connector.UpdatePerfHintRenderSession(20_000_000L, true, 33_333_333L);

        assertEquals(Arrays.asList(10_000_000L), game.actualWorkDurations);
        assertEquals(16666666L, game.targetWorkDurationNanos);
        assertEquals(Arrays.asList(20_000_000L), render.actualWorkDurations);
        assertEquals(33_333_333L, render.targetWorkDurationNanos);
    }

    @Test
    public void updatesBeforeTheSessionsExistAreIgnored() {
        // Without InitializePerformanceHintManager there is no session, and these calls must not
        // create one.
        connector.UpdatePerfHintGameSession(10_000_000L, true, 1L);
        connector.UpdatePerfHintRenderSession(10_000_000L, true, 1L);

        assertTrue(ShadowPerformanceHintManager.sessions.isEmpty());
    }
}
