package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageInfo;

import com.zalvovan.tas.OnMessageListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionLoaderTest {
    private Activity activity;
    private final ExpansionLoader loader = ExpansionLoader.getInstance();
    private final OnMessageListener listener = new OnMessageListener() { };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        ShadowLog.clear();
    }

    private List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("TAS-SDK")) messages.add(item.msg);
        return messages;
    }

    @Test
    public void initializeFailsWithoutListenerOrTestAutomationManager() {
        assertFalse(loader.initialize(activity, null));
        assertFalse(loader.initialize(activity, listener));

        assertEquals(List.of("SDK initialized fail - OnMessageListener is not valid",
                "SDK initialized fail - Not Supported Environment"), logs());
    }

    @Test
    public void initializeGivesUpWhenTheManagerSendsNoContent() {
        InstrumentationInfo instrumentation = new InstrumentationInfo();
        instrumentation.packageName = "com.zalvovan.tasmanager.test";
        instrumentation.targetPackage = "com.zalvovan.tasmanager";
        PackageInfo manager = new PackageInfo();
        manager.packageName = instrumentation.packageName;
        manager.instrumentation = new InstrumentationInfo[] {instrumentation};
        shadowOf(activity.getPackageManager()).installPackage(manager);

        assertFalse(loader.initialize(activity, listener));
        assertEquals(List.of("send request for content", "SDK initialized fail - Not Supported Environment"), logs());
    }

    @Test
    public void callsRunWithoutAnExpansionLoaded() {
        assertEquals("v1.4.0", loader.getVersion());
        loader.sendMessage(1, "{}");
        loader.sendAsyncMessage("{}");
        assertNull(loader.getPhysicalScreenSize(activity));

        assertEquals(List.of("sendMessage exception", "sendAsyncMessage exception",
                "The dexClassLoader is not available."), logs());
    }
}
