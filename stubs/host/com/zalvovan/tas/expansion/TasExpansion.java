package com.zalvovan.tas.expansion;

import android.content.Context;

import host.TasManager;

/**
 * Stand-in for the test-automation manager's expansion, which ExpansionLoader loads from the jar
 * the manager sends. Robolectric's DexClassLoader cannot read a jar of JVM classes, but it asks
 * the app's class loader first, so this class is found here in stubs/host; host.TasManager builds
 * its jar from these class files.
 */
public final class TasExpansion {
    /** The game's listener, kept for the manager's answers. */
    static Object listener;

    private TasExpansion() {
    }

    public static boolean initialize(Context context, Object onMessageListener) {
        listener = onMessageListener;
        return true;
    }

    public static void sendMessage(int type, String message) {
        TasManager.receive("message " + type + ": " + message);
    }

    public static void sendAsyncMessage(String message) {
        TasManager.receive("async message: " + message);
    }
}
