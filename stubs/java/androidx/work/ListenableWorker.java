package androidx.work;

import android.content.Context;

/**
 * Stand-in for the work library's worker base, under the name the code calls: a worker gets its
 * application context and input data, and w_2 stops it on cancel.
 */
public abstract class ListenableWorker {
    private final Context appContext;
    private final WorkerParameters params;
    private volatile boolean stopped;

    public ListenableWorker(Context appContext, WorkerParameters params) {
        this.appContext = appContext;
        this.params = params;
    }

    public final Context getApplicationContext() {
        return appContext;
    }

    public final e_2 getInputData() {
        return params.inputData;
    }

    public final boolean isStopped() {
        return stopped;
    }

    final void stop() {
        stopped = true;
    }

    /** Runs the work on the calling background thread. */
    abstract a_2 startWork();

    /** The result of a work: a() failure, c() success. */
    public static final class a_2 {
        final boolean success;

        private a_2(boolean success) {
            this.success = success;
        }

        public static a_2 a() {
            return new a_2(false);
        }

        public static a_2 c() {
            return new a_2(true);
        }
    }
}
