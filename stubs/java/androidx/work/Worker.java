package androidx.work;

import android.content.Context;

/**
 * Stand-in for the work library's synchronous worker: doWork runs on w_2's background thread.
 */
public abstract class Worker extends ListenableWorker {
    public Worker(Context context, WorkerParameters workerParams) {
        super(context, workerParams);
    }

    public abstract ListenableWorker.a_2 doWork();

    @Override
    final ListenableWorker.a_2 startWork() {
        return doWork();
    }
}
