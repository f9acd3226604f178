package host;

import android.os.PowerManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPowerManager;

import java.util.concurrent.Executor;

/**
 * Stand-in for the device's thermal service, which Robolectric's PowerManager lacks: listeners
 * added with an executor hear each status set through setCurrentThermalStatus on that executor,
 * and the headroom is the device's value set through setThermalHeadroom.
 */
@Implements(PowerManager.class)
public class ShadowThermalPowerManager extends ShadowPowerManager {
    private static float thermalHeadroom;

    @Implementation
    protected void addThermalStatusListener(Executor executor, PowerManager.OnThermalStatusChangedListener listener) {
        addThermalStatusListener((PowerManager.OnThermalStatusChangedListener) status ->
                executor.execute(() -> listener.onThermalStatusChanged(status)));
    }

    @Implementation
    protected float getThermalHeadroom(int forecastSeconds) {
        return thermalHeadroom;
    }

    public static void setThermalHeadroom(float headroom) {
        thermalHeadroom = headroom;
    }

    public static void reset() {
        ShadowPowerManager.reset();
        thermalHeadroom = 0f;
    }
}
