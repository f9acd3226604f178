package com.zalvovan.tas.expansion;

import android.content.Context;
import android.graphics.Point;
import android.hardware.display.DisplayManager;
import android.view.Display;

/**
 * Stand-in for the test-automation manager's expansion helper, loaded as TasExpansion is (found
 * through the app's class loader, see there): the display's real size in pixels.
 */
public final class TasExpansionHelper {
    private TasExpansionHelper() {
    }

    public static Point getPhysicalScreenSize(Context context) {
        Point size = new Point();
        context.getSystemService(DisplayManager.class).getDisplay(Display.DEFAULT_DISPLAY).getRealSize(size);
        return size;
    }
}
