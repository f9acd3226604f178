package androidx.work;

/**
 * Stand-in for the work library's work info, under the name the code calls: a() is the work's
 * state when it was looked up.
 */
public final class v_2 {
    public enum State { ENQUEUED, RUNNING, SUCCEEDED, FAILED, CANCELLED }

    private final State state;

    v_2(State state) {
        this.state = state;
    }

    public State a() {
        return state;
    }
}
