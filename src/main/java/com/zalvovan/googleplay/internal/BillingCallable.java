package com.zalvovan.googleplay.internal;

/**
 * Work for GooglePlayBillingExecutor: it hands its answer to the callback it is given.
 */
public interface BillingCallable {
    void work(Callback<String> callback);
}
