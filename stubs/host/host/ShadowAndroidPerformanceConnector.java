package host;

import com.daldebex.adpf.AndroidPerformanceConnector;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the game engine's native side of AndroidPerformanceConnector: keeps each thermal
 * status that reaches onThermalStatusUpdated.
 */
@Implements(AndroidPerformanceConnector.class)
public class ShadowAndroidPerformanceConnector {
    public static final List<Integer> received = new ArrayList<>();

    @Implementation
    protected void onThermalStatusUpdated(int status) {
        received.add(status);
    }

    public static void reset() {
        received.clear();
    }
}
