package androidx.work;

/**
 * Stand-in for the work library's worker parameters: what w_2 hands a worker it creates.
 */
public final class WorkerParameters {
    final e_2 inputData;

    WorkerParameters(e_2 inputData) {
        this.inputData = inputData;
    }
}
