package host;

import android.app.ApplicationPackageManager;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the device's package service where Robolectric answers null: queryInstrumentation
 * lists the instrumentations of the installed packages, as a device does (an empty list here,
 * where no test-automation manager is installed).
 */
@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowInstrumentationPackageManager extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected List<InstrumentationInfo> queryInstrumentation(String targetPackage, int flags) {
        List<InstrumentationInfo> found = new ArrayList<>();
        for (PackageInfo info : getInstalledPackages(PackageManager.GET_INSTRUMENTATION)) {
            if (info.instrumentation == null) continue;
            for (InstrumentationInfo instrumentation : info.instrumentation) {
                if (targetPackage == null || targetPackage.equals(instrumentation.targetPackage)) {
                    found.add(instrumentation);
                }
            }
        }
        return found;
    }
}
