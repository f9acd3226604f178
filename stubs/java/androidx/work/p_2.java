package androidx.work;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/**
 * Stand-in for the work library's enqueue operation, under the name the code calls: getResult()
 * is a future that completes once the work is enqueued; a(listener, executor) runs the listener
 * then.
 */
public final class p_2 {
    private final CompletableFuture<Void> result = new CompletableFuture<>();

    public Result getResult() {
        return new Result();
    }

    void complete() {
        result.complete(null);
    }

    public final class Result {
        public void a(Runnable listener, Executor executor) {
            result.whenCompleteAsync((value, error) -> listener.run(), executor);
        }

        public Void get() throws java.util.concurrent.ExecutionException, InterruptedException {
            return result.get();
        }
    }
}
