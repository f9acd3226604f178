package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.zalvovan.tas.expansion.TasExpansion;
import com.zalvovan.tas.expansion.TasExpansionHelper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

/**
 * Stand-in for the test-automation manager, another app on the device (com.zalvovan.tasmanager).
 * Installed with an instrumentation that targets it and holding the permission that the loader asks
 * of the content's sender, it answers the loader's content request with its expansion jar, from
 * its own thread as its own process would, and keeps the messages that the expansion hands it.
 * The jar holds the class files of the stand-in expansion in stubs/host.
 */
public final class TasManager {
    public static final String PACKAGE = "com.zalvovan.tasmanager";
    /** The permission the manager holds and the loader asks of the content's sender. */
    public static final String PERMISSION = "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT";

    /** The game's messages, in the order the expansion handed them on. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private TasManager() {
    }

    /** Installs the manager and starts its answering of the loader's content request. */
    public static void install(Context context) throws IOException {
        installPackage(context);
        // Robolectric runs every app as this one, so the manager's permission is granted to it.
        shadowOf((Application) context.getApplicationContext()).grantPermissions(PERMISSION);
        byte[] jar = expansionJar();
        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.GET_TAS_CONTENT");
        filter.addDataScheme("tascontent");
        HandlerThread thread = new HandlerThread("TasManager");
        thread.start();
        context.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context receiverContext, Intent request) {
                receiverContext.sendBroadcast(new Intent("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")
                        .setData(Uri.fromParts("tascontent", PACKAGE, null))
                        .putExtra(Intent.EXTRA_STREAM, jar));
            }
        }, filter, null, new Handler(thread.getLooper()));
    }

    /** Installs the manager's package, with its instrumentation, alone: nothing answers requests. */
    public static void installPackage(Context context) {
        InstrumentationInfo instrumentation = new InstrumentationInfo();
        instrumentation.packageName = PACKAGE;
        instrumentation.targetPackage = PACKAGE;
        PackageInfo manager = new PackageInfo();
        manager.packageName = PACKAGE;
        manager.instrumentation = new InstrumentationInfo[] {instrumentation};
        shadowOf(context.getPackageManager()).installPackage(manager);
    }

    public static void receive(String message) {
        received.add(message);
    }

    private static byte[] expansionJar() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (JarOutputStream jar = new JarOutputStream(bytes)) {
            for (Class<?> type : new Class<?>[] {TasExpansion.class, TasExpansionHelper.class}) {
                String name = type.getName().replace('.', '/') + ".class";
                jar.putNextEntry(new JarEntry(name));
                try (InputStream in = type.getClassLoader().getResourceAsStream(name)) {
                    in.transferTo(jar);
                }
                jar.closeEntry();
            }
        }
        return bytes.toByteArray();
    }
}
