package host;

import android.os.PerformanceHintManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's performance-hint service, which Robolectric lacks: the platform's
 * PerformanceHintManager and its sessions run on it, and each session keeps what was reported.
 */
@Implements(PerformanceHintManager.class)
public class ShadowPerformanceHintManager {
    /** The device's preferred update rate: 120 Hz. */
    public static final long PREFERRED_UPDATE_RATE_NANOS = 8_333_333L;

    public static class HintSession {
        public int[] threadIds;
        public long targetWorkDurationNanos;
        public final List<Long> actualWorkDurations = new ArrayList<>();
        public boolean closed;
    }

    public static final List<HintSession> sessions = new ArrayList<>();

    @Implementation
    protected static long nativeAcquireManager() {
        return 1;
    }

    @Implementation
    protected static long nativeGetPreferredUpdateRateNanos(long manager) {
        return PREFERRED_UPDATE_RATE_NANOS;
    }

    @Implementation
    protected static long nativeCreateSession(long manager, int[] tids, long initialTargetWorkDurationNanos) {
        HintSession session = new HintSession();
        session.threadIds = tids.clone();
        session.targetWorkDurationNanos = initialTargetWorkDurationNanos;
        sessions.add(session);
        // Unlike the platform's native session pointers, session handles here are one-based
        // positions in the static sessions list, and closing only sets a flag: the session stays
        // listed until reset.
        return sessions.size();
    }

    @Implementation
    protected static void nativeReportActualWorkDuration(long session, long actualDurationNanos) {
        sessions.get((int) session - 1).actualWorkDurations.add(actualDurationNanos);
    }

    @Implementation
    protected static void nativeUpdateTargetWorkDuration(long session, long targetDurationNanos) {
        sessions.get((int) session - 1).targetWorkDurationNanos = targetDurationNanos;
    }

    @Implementation
    protected static void nativeCloseSession(long session) {
        sessions.get((int) session - 1).closed = true;
    }

    public static void reset() {
        sessions.clear();
    }
}
