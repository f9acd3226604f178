/*
 * Loads an expansion jar supplied by a separate manager package at run time and forwards calls to
 * it by reflection. initialize checks the context and listener, and checks that some installed
 * instrumentation targets the manager package. It then deletes any old jar, registers a receiver
 * on a private handler thread and broadcasts a request. ContentHandler writes the received bytes
 * to the jar and releases a latch. initialize waits up to 500 ms for that, unregisters the
 * receiver, builds a DexClassLoader on the jar and looks up the expansion's static methods.
 * sendMessage, sendAsyncMessage and getPhysicalScreenSize depend on the loader or method handles
 * that a successful initialize sets.
 */
package com.zalvovan.tas.loader;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.InstrumentationInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import com.zalvovan.tas.OnMessageListener;

import dalvik.system.DexClassLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class ExpansionLoader {

    /**
     * Holds the single process-wide instance, created the first time getInstance is called.
     */
    private static class SingletonHolder {
        static ExpansionLoader instance = new ExpansionLoader();
    }

    public static ExpansionLoader getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * Set on entry to initialize and reset to false on every failure path, so only a successful
     * run keeps it true and makes later calls return false at once.
     */
    private AtomicBoolean initStarted = new AtomicBoolean(false);

    /**
     * Non-null only between registerContentReceiver and unregisterContentReceiver; the broadcast
     * receiver reads it to route incoming data.
     */
    private ContentHandler contentHandler;
    private DexClassLoader expansionLoader = null;

    /**
     * Filled only by a successful initialize; before that, invoking a null Method throws, and
     * sendMessage and sendAsyncMessage catch and log it.
     */
    private Method sendMessageMethod = null;
    private Method sendAsyncMessageMethod = null;

    private ExpansionLoader() {
    }

    /**
     * Returns true only if some installed instrumentation names the manager package as its target;
     * passing a null package to queryInstrumentation lists the instrumentations of all packages.
     */
    private boolean isSupportedEnvironment(Context context) {
        if (context == null) {
            return false;
        }

        PackageManager pm = context.getPackageManager();
        if (pm == null) {
            return false;
        }

        List<InstrumentationInfo> instList = pm.queryInstrumentation(null, 0);
        for (InstrumentationInfo inst : instList) {
            if (inst.targetPackage.equals("com.zalvovan.tasmanager")) {
                return true;
            }
        }
        return false;
    }

    /**
     * The request is addressed explicitly to the manager package and carries a tascontent URI;
     * replies are only accepted with that same scheme, as set up in registerContentReceiver.
     */
    private void requestContent(Context context) {
        if (context == null)
            return;

        Intent i = new Intent("com.zalvovan.tas.action.GET_TAS_CONTENT");
        i.setPackage("com.zalvovan.tasmanager");
        i.setData(Uri.fromParts("tascontent", "com.zalvovan.tasmanager", null));
        Log.d("TAS-SDK", "send request for content");
        context.sendBroadcast(i);
    }

    /**
     * Passing contentHandler as the scheduler makes onReceive run on the new thread rather than
     * the caller's. If initialize runs on the main thread and then blocks in await, a reply
     * delivered to that thread could not be handled before the timeout.
     */
    private void registerContentReceiver(
            Context context, CountDownLatch countDownLatch, File outputFile) {
        if (context == null || countDownLatch == null || outputFile == null)
            return;

        IntentFilter filter = new IntentFilter("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT");
        filter.addDataScheme("tascontent");

        HandlerThread handlerThread = new HandlerThread(context.getPackageName() + "_"
                + ContentHandler.class.getSimpleName() + "Thread");
        handlerThread.start();

        // Replaced on each call; its looper is quit again in unregisterContentReceiver.
        contentHandler = new ContentHandler(handlerThread.getLooper(), countDownLatch, outputFile);
        // Only a sender that holds the manager's permission can hand over the content.
        context.registerReceiver(resultReceiver, filter, "com.zalvovan.tas.permission.RESOLVE_TAS_CONTENT", contentHandler);
    }

    /**
     * quitSafely lets messages already queued run before the thread stops, and clearing the field
     * makes later broadcasts do nothing. unregisterReceiver throws IllegalArgumentException when
     * the receiver is not registered; catching it lets this run twice without throwing.
     */
    private void unregisterContentReceiver(Context context) {
        if (context == null)
            return;

        if (this.contentHandler != null) {
            this.contentHandler.getLooper().quitSafely();
            this.contentHandler = null;
        }
        try {
            context.unregisterReceiver(resultReceiver);
        } catch (IllegalArgumentException e) {
        }
    }

    private BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.i("TAS-SDK", "Received - action= " + action);
            if (action.equals("com.zalvovan.tas.action.RESOLVE_TAS_CONTENT")) {
                // Null when the extra is absent; ContentHandler then counts it as a failure but
                // still releases the latch.
                byte[] data = intent.getByteArrayExtra(Intent.EXTRA_STREAM);
                // Read once: unregisterContentReceiver may clear it before the receiver is gone.
                ContentHandler handler = contentHandler;
                if (handler != null) {
                    // what 0 is the only code ContentHandler acts on.
                    Message msg = handler.obtainMessage(0, data);
                    handler.sendMessage(msg);
                }
            }
        }
    };

    /**
     * Loads the helper class from the expansion on each call and invokes its static method.
     * Returns null if initialize has not created the loader or if any reflective step throws.
     */
    public Point getPhysicalScreenSize(Context context) {
        Point size = null;
        if (this.expansionLoader != null) {
            try {
                Class<?> expansionHelper = expansionLoader.loadClass("com.zalvovan.tas.expansion.TasExpansionHelper");
                Method method = expansionHelper.getDeclaredMethod("getPhysicalScreenSize", Context.class);
                size = (Point)method.invoke(null, context);
            } catch (Exception e) {
                Log.i("TAS-SDK", "getDevicePhysicalScreenSize exception");
            }
        } else {
            Log.d("TAS-SDK", "The dexClassLoader is not available.");
        }
        return size;
    }

    /**
     * Passed to the expansion's optional setSdkVersion during initialize.
     */
    public String getVersion() {
        return "v1.4.0";
    }

    public void sendMessage(int type, String message) {
        try {
            this.sendMessageMethod.invoke(null, type, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendMessage exception");
        }
    }

    public void sendAsyncMessage(String message) {
        try {
            this.sendAsyncMessageMethod.invoke(null, message);
        } catch (Exception e) {
            Log.i("TAS-SDK", "sendAsyncMessage exception");
        }
    }

    /**
     * Runs the whole load on the calling thread and may block it for up to 500 ms while waiting
     * for the manager's reply. Returns true only when the expansion's own initialize returns true.
     * The do-while(false) lets each check break to the shared failure exit, which clears
     * initStarted.
     */
    public boolean initialize(Context context, OnMessageListener onMessageListener) {

        if (!initStarted.compareAndSet(false, true)) {
            Log.i("TAS-SDK", "SDK has already proceed init process");
            return false;
        }

        do {
            // check context validation
            if (context == null || !(context instanceof Activity || context instanceof Application)) {
                Log.i("TAS-SDK", "SDK initialized fail - Context is not valid");
                break;
            }

            // check on message listener validation
            if (onMessageListener == null) {
                Log.i("TAS-SDK", "SDK initialized fail - OnMessageListener is not valid");
                break;
            }

            // check valid environment
            if (!isSupportedEnvironment(context)) {
                Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                break;
            }

            // check on current TAS SDK dir
            File currentTASSDKDir = new File(context.getFilesDir(), "tas");
            if (!currentTASSDKDir.exists()) {
                if (!currentTASSDKDir.mkdir()) {
                    Log.i("TAS-SDK", "SDK initialized fail - Failed to create dir on internal storage");
                    break;
                }
            }

            // check on expansion.jar file
            File tasExpasionJarFile = new File(currentTASSDKDir, "expansion.jar");
            // Removing a stale jar means the exists check after the wait only passes for content
            // written during this run.
            if (tasExpasionJarFile.exists()) {
                tasExpasionJarFile.delete();
            }

            // register content receiver
            CountDownLatch countDownLatch = new CountDownLatch(1);
            registerContentReceiver(context, countDownLatch, tasExpasionJarFile);

            // request expansion.jar content
            requestContent(context);

            // wait for expansion.jar content
            try {
                // ContentHandler counts down on success and on failure alike, so true only means a
                // reply was handled. Whether the jar was written is settled by the exists check
                // below. The receiver is unregistered right after the wait in both outcomes.
                boolean isCompleted = countDownLatch.await(500L, TimeUnit.MILLISECONDS);
                unregisterContentReceiver(context);
                // A timeout clears initStarted and returns directly, with the same result as the
                // shared failure exit.
                if (!isCompleted) {
                    Log.i("TAS-SDK", "SDK initialized fail - Not Supported Environment");
                    this.initStarted.set(false);
                    return false;
                }
            } catch (InterruptedException e) {
                unregisterContentReceiver(context);
                Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
                break;
            }

            // load expansion
            boolean isInitialized = false;
            String mDexPath = null;
            try {
                mDexPath = tasExpasionJarFile.getAbsolutePath();
                if (!TextUtils.isEmpty(mDexPath)) {
                    if (tasExpasionJarFile.exists() && tasExpasionJarFile.canRead()) {
                        // Optimized output goes to the app's code cache dir. With the app's class
                        // loader as parent, classes the expansion uses that already exist in the
                        // app are resolved from the app.
                        this.expansionLoader = new DexClassLoader(mDexPath, context.getCodeCacheDir().getAbsolutePath(), null, context.getClassLoader());

                        Class<?> expansionClazz = this.expansionLoader.loadClass("com.zalvovan.tas.expansion.TasExpansion");
                        try {
                            Method method = expansionClazz.getDeclaredMethod("setSdkVersion", String.class);
                            method.invoke(null, getVersion());
                        } catch (NoSuchMethodException e) {
                            // setSdkVersion is optional in the expansion
                        }
                        this.sendMessageMethod = expansionClazz.getDeclaredMethod("sendMessage", int.class, String.class);
                        this.sendAsyncMessageMethod = expansionClazz.getDeclaredMethod("sendAsyncMessage", String.class);
                        // The listener is passed as Object to match the expansion's signature. A
                        // null Boolean result would throw on unboxing and be caught below, leaving
                        // isInitialized false.
                        Method method = expansionClazz.getDeclaredMethod("initialize", Context.class, Object.class);
                        isInitialized = (Boolean) method.invoke(null, context, onMessageListener);
                    }
                }
            } catch (Exception e) {
                Log.e("TAS-SDK", "Exception occurred while initializing : " + e.toString());
            }

            if (isInitialized) {
                Log.i("TAS-SDK", "SDK initialized success");
                return true;
            } else {
                Log.i("TAS-SDK", "SDK initialized fail");
            }
        } while (false);

        this.initStarted.set(false);
        return false;
    }

    /**
     * Runs on the receiver's handler thread. For message 0 it writes the bytes to outputFile and
     * counts the latch down whether or not the write worked, so initialize wakes as soon as any
     * reply is handled.
     */
    class ContentHandler extends Handler {
        private CountDownLatch countDownLatch = null;
        private File outputFile = null;

        public ContentHandler(Looper looper, CountDownLatch countDownLatch, File outputFile) {
            super(looper);
            this.countDownLatch = countDownLatch;
            this.outputFile = outputFile;
        }

        @Override
        public void handleMessage(Message msg) {

            if (msg.what == 0) {
                boolean isSuccess = true;
                byte[] data = (byte[]) msg.obj;
                do {
                    // Missing or empty data creates no file, so the exists check in initialize
                    // fails.
                    if (data == null || data.length <= 0) {
                        isSuccess = false;
                        break;
                    }
                    try (FileOutputStream fos = new FileOutputStream(outputFile)) {
                        fos.write(data);
                    } catch (IOException | NullPointerException e) {
                        isSuccess = false;
                        break;
                    }
                } while (false);

                if (!isSuccess) {
                    outputFile = null;
                }
                countDownLatch.countDown();
            }
        }
    }
}
