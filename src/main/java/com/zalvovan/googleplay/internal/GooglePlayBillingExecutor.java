package com.zalvovan.googleplay.internal;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs billing work off the caller's thread and hands its one answer to the final callback.
 */
public class GooglePlayBillingExecutor {
    private final ExecutorService executor = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "GooglePlayBilling");
        thread.setDaemon(true);
        return thread;
    });

    public void execute(final BillingCallable callable, final Callback<String> finalCallback) {
        executor.execute(() -> {
            AtomicBoolean answered = new AtomicBoolean(false);
            callable.work(response -> {
                if (answered.compareAndSet(false, true))
                    finalCallback.invoke(response);
            });
        });
    }
}
