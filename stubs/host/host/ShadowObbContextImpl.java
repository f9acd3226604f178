package host;

import android.content.Context;
import android.os.Environment;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowContextImpl;

import java.io.File;

/**
 * Stand-in for the device's shared storage where Robolectric answers null: getObbDir is the app's
 * OBB folder, Android/obb/PACKAGE under the external storage, made when asked for, as on a device.
 */
@Implements(className = "android.app.ContextImpl")
public class ShadowObbContextImpl extends ShadowContextImpl {
    @RealObject
    private Context context;

    @Implementation
    protected File getObbDir() {
        File dir = new File(Environment.getExternalStorageDirectory(), "Android/obb/" + context.getPackageName());
        dir.mkdirs();
        return dir;
    }
}
