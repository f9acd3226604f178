package androidx.work;

import android.content.Context;
import android.util.Log;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the work library's manager, under the name the code calls. It runs each enqueued
 * worker on a background thread with its input data and tracks its state; REPLACE, cancel by id
 * (c) and cancel by tag (a) stop the work (its worker's isStopped() turns true).
 */
public final class w_2 {
    private static w_2 instance;

    private final Context context;
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        Thread thread = new Thread(runnable, "WorkManager-worker");
        thread.setDaemon(true);
        return thread;
    });
    private final Map<UUID, Work> works = new ConcurrentHashMap<>();
    private final Map<String, Work> uniqueWorks = new ConcurrentHashMap<>();

    private static final class Work {
        final o_2 request;
        v_2.State state = v_2.State.ENQUEUED;
        ListenableWorker worker;

        Work(o_2 request) {
            this.request = request;
        }
    }

    /** The work-info lookup's answer: f() is the info, or null for an unknown id. */
    public static final class WorkInfoQuery {
        private final v_2 info;

        WorkInfoQuery(v_2 info) {
            this.info = info;
        }

        public v_2 f() {
            return info;
        }
    }

    private w_2(Context context) {
        this.context = context;
    }

    /** One manager for the application. */
    public static synchronized w_2 h(Context context) {
        Context app = context.getApplicationContext();
        if (instance == null || instance.context != app) {
            instance = new w_2(app);
        }
        return instance;
    }

    /** Enqueues request as the unique work named name; under REPLACE an earlier one is stopped. */
    public p_2 f(String name, f_2 policy, o_2 request) {
        Work work = new Work(request);
        works.put(request.id, work);
        Work earlier = uniqueWorks.put(name, work);
        if (earlier != null && policy == f_2.REPLACE) {
            stop(earlier);
        }
        executor.execute(() -> run(work));
        p_2 operation = new p_2();
        operation.complete();
        return operation;
    }

    public WorkInfoQuery i(UUID id) {
        Work work = id == null ? null : works.get(id);
        if (work == null) return new WorkInfoQuery(null);
        synchronized (work) {
            return new WorkInfoQuery(new v_2(work.state));
        }
    }

    /** Cancels the work with this id; a null id throws, as the library's does. */
    public void c(UUID id) {
        Work work = works.get(id);
        if (work != null) stop(work);
    }

    public void a(String tag) {
        for (Work work : works.values()) {
            if (work.request.tags.contains(tag)) stop(work);
        }
    }

    private void stop(Work work) {
        synchronized (work) {
            if (work.state != v_2.State.ENQUEUED && work.state != v_2.State.RUNNING) return;
            work.state = v_2.State.CANCELLED;
            if (work.worker != null) work.worker.stop();
        }
    }

    private void run(Work work) {
        ListenableWorker worker;
        synchronized (work) {
            if (work.state != v_2.State.ENQUEUED) return;
            try {
                worker = work.request.workerClass
                        .getConstructor(Context.class, WorkerParameters.class)
                        .newInstance(context, new WorkerParameters(work.request.inputData));
            } catch (ReflectiveOperationException e) {
                Log.e("WorkManager", "Could not create " + work.request.workerClass.getName(), e);
                work.state = v_2.State.FAILED;
                return;
            }
            work.worker = worker;
            work.state = v_2.State.RUNNING;
        }
        ListenableWorker.a_2 result;
        try {
            result = worker.startWork();
        } catch (RuntimeException e) {
            Log.e("WorkManager", "Work failed", e);
            result = ListenableWorker.a_2.a();
        }
        synchronized (work) {
            if (work.state == v_2.State.RUNNING) {
                work.state = result.success ? v_2.State.SUCCEEDED : v_2.State.FAILED;
            }
        }
    }
}
