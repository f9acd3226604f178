package androidx.work;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

/**
 * Stand-in for the work library's one-time work request, under the name the code calls: a() is
 * its id; the builder o_2.a_2 takes the input data (f) and a tag (a) and builds (b).
 */
public final class o_2 {
    final UUID id = UUID.randomUUID();
    final Class<? extends ListenableWorker> workerClass;
    final e_2 inputData;
    final Set<String> tags;

    private o_2(Class<? extends ListenableWorker> workerClass, e_2 inputData, Set<String> tags) {
        this.workerClass = workerClass;
        this.inputData = inputData;
        this.tags = tags;
    }

    public UUID a() {
        return id;
    }

    public static final class a_2 {
        private final Class<? extends ListenableWorker> workerClass;
        private e_2 inputData = new e_2.a_2().a();
        private final Set<String> tags = new HashSet<>();

        public a_2(Class<? extends ListenableWorker> workerClass) {
            this.workerClass = workerClass;
        }

        public a_2 f(e_2 inputData) {
            this.inputData = inputData;
            return this;
        }

        public a_2 a(String tag) {
            tags.add(tag);
            return this;
        }

        public o_2 b() {
            return new o_2(workerClass, inputData, new HashSet<>(tags));
        }
    }
}
