package androidx.core.content;

import android.content.Context;

/**
 * Stand-in for the core library's context helpers, under the name the code calls.
 */
public final class a_2 {
    private a_2() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
