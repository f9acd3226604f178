/*
 * Tests ExpansionLoader's initialize, message calls and screen-size query, using TasManager to
 * install a test-automation manager or only its package, and reading the loader's log lines under
 * the TAS-SDK tag. setUp puts a new instance into the singleton holder by reflection, so each test
 * starts uninitialized, and clears the log so logs() returns only the test's own lines. Without a
 * loaded expansion the calls log and return instead of throwing.
 */
package com.zalvovan.tas.loader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Point;

import com.zalvovan.tas.OnMessageListener;

import host.TasManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ExpansionLoaderTest {
    private Activity activity;
    private ExpansionLoader loader;
    /**
     * An empty anonymous implementation; the tests only need a listener that is not null.
     */
    private final OnMessageListener listener = new OnMessageListener() { };

    @Before
    public void setUp() throws Exception {
        // The loader is a process-wide singleton that stays initialized: start each test with a new one.
        Constructor<ExpansionLoader> constructor = ExpansionLoader.class.getDeclaredConstructor();
        constructor.setAccessible(true);
        Field holder = Class.forName(ExpansionLoader.class.getName() + "$SingletonHolder").getDeclaredField("instance");
        holder.setAccessible(true);
        holder.set(null, constructor.newInstance());
        loader = ExpansionLoader.getInstance();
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
        // A null listener fails with its own message; a valid listener then fails because no
        // manager is installed.
        assertFalse(loader.initialize(activity, null));
        assertFalse(loader.initialize(activity, listener));

        assertEquals(List.of("SDK initialized fail - OnMessageListener is not valid",
                "SDK initialized fail - Not Supported Environment"), logs());
    }

    @Test
    public void initializeGivesUpWhenTheManagerSendsNoContent() {
        // With only the manager's package installed, the loader sends its request for content and,
        // receiving none, fails as an unsupported environment.
        TasManager.installPackage(activity);

        assertFalse(loader.initialize(activity, listener));
        assertEquals(List.of("send request for content", "SDK initialized fail - Not Supported Environment"), logs());
    }

    @Test
    public void initializeLoadsNoContentFromASenderWithoutTheManagersPermission() throws Exception {
        TasManager.install(activity);
        // Without the manager's permission, content sent back is not loaded, so initialization
        // fails with the same log as when nothing is sent.
        shadowOf(activity.getApplication()).denyPermissions(TasManager.PERMISSION);

        assertFalse(loader.initialize(activity, listener));
        assertEquals(List.of("send request for content", "SDK initialized fail - Not Supported Environment"), logs());
    }

    @Test
    public void callsRunWithoutAnExpansionLoaded() {
        // The version is fixed, the message calls log an exception instead of throwing, and the
        // screen-size query logs and returns null.
        assertEquals("v1.4.0", loader.getVersion());
        loader.sendMessage(1, "{}");
        loader.sendAsyncMessage("{}");
        assertNull(loader.getPhysicalScreenSize(activity));

        assertEquals(List.of("sendMessage exception", "sendAsyncMessage exception",
                "The dexClassLoader is not available."), logs());
    }

    @Test
    public void initializeLoadsTheManagersExpansionAndHandsItTheMessages() throws Exception {
        // received is static, so it is emptied before this test's messages are compared.
        TasManager.received.clear();
        TasManager.install(activity);

        assertTrue(loader.initialize(activity, listener));
        loader.sendMessage(1, "{\"step\":\"login\"}");
        loader.sendAsyncMessage("{\"step\":\"shop\"}");

        // The messages reach the loaded TasExpansion unchanged, in order, each formatted by the
        // call that sent it.
        assertEquals(List.of("message 1: {\"step\":\"login\"}", "async message: {\"step\":\"shop\"}"), TasManager.received);
        Point size = new Point();
        activity.getWindowManager().getDefaultDisplay().getRealSize(size);
        // The loaded helper's size must equal the real display size read here directly.
        assertEquals(size, loader.getPhysicalScreenSize(activity));
    }
}
