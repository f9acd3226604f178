package androidx.work;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the work library's input data, under the name the code calls: j(key) reads a
 * string; the builder e_2.a_2 puts them (e) and builds (a).
 */
public final class e_2 {
    private final Map<String, String> values;

    private e_2(Map<String, String> values) {
        this.values = values;
    }

    public String j(String key) {
        return values.get(key);
    }

    public static final class a_2 {
        private final Map<String, String> values = new HashMap<>();

        public a_2 e(String key, String value) {
            values.put(key, value);
            return this;
        }

        public e_2 a() {
            return new e_2(new HashMap<>(values));
        }
    }
}
