package com.zalvovan.googleplay.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs billing work off the caller's thread, one at a time, and hands its one answer to the
 * final callback. The next work starts only once the current one has answered.
 */
public class GooglePlayBillingExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GooglePlayBilling");
        thread.setDaemon(true);
        return thread;
    });
    private final Semaphore idle = new Semaphore(1);

    public void execute(final BillingCallable callable, final Callback<String> finalCallback) {
        executor.execute(() -> {
            idle.acquireUninterruptibly();
            AtomicBoolean answered = new AtomicBoolean(false);
            callable.work(response -> {
                if (answered.compareAndSet(false, true)) {
                    try {
                        finalCallback.invoke(response);
                    } finally {
                        idle.release();
                    }
                }
            });
        });
    }
}
