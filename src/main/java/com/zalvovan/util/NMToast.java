/*
 * Shows toast-style text views by adding them directly to the activity's window manager, one toast
 * after another. show works out a display time and puts a task on the shared ToastQueue, whose
 * single background thread runs tasks in order. Each task posts the add to the main thread, sleeps
 * for the display time, then posts the removal. cancel drops a toast that is still waiting, or
 * interrupts the queue thread to end the sleep of the one being shown. Once five toasts are
 * waiting, further show calls are dropped with a warning.
 */
package com.zalvovan.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;

import com.zalvovan.util.internal.ToastView;

public class NMToast {

    public final static int LENGTH_SHORT = 0;
    public final static int LENGTH_LONG = 1;

    private static final String TAG = NMToast.class.getName();

    private static final long SHORT_DURATION_TIMEOUT = 2000;
    private static final long LONG_DURATION_TIMEOUT = 3500;
    private static final int TOAST_Y_OFFSET_DP = 64;

    /**
     * Each message's what value is an id taken from autoId, so dequeue can remove one specific
     * waiting toast.
     */
    private static class ToastQueue {
        private static final int MAX_QUEUE_COUNT = 5;

        private static class ToastQueueHolder {
            final static ToastQueue instance = new ToastQueue();
        }

        public static ToastQueue get() {
            return ToastQueueHolder.instance;
        }

        private final HandlerThread thread;
        private final Handler handler;

        /**
         * Starts at 1, so -1 is free to mark a rejected enqueue and an NMToast that was never
         * queued.
         */
        private int autoId;

        private final Object lock;
        /**
         * Counts waiting messages only: it drops when a message starts running or is removed, not
         * when the toast leaves the screen.
         */
        private int queueCount;

        /**
         * hasMessages is false once the toast's task has started, so the count only drops for a
         * toast that is still waiting.
         */
        public void dequeue(int id) {
            if (handler.hasMessages(id)) {
                handler.removeMessages(id);
                subQueueCount();
            }
        }

        public int enqueue(Runnable r) {
            if (queueCount >= MAX_QUEUE_COUNT) {
                Log.w(TAG, "Already queued " + queueCount + " toasts. Not showing more.");
                return -1;
            }
            Message msg = handler.obtainMessage();
            msg.what = autoId;
            msg.obj = r;
            handler.sendMessage(msg);
            addQueueCount();
            return autoId++;
        }

        /**
         * Interrupts whichever task the queue thread is running at that moment, ending that
         * toast's sleep early.
         */
        public void interrupt() {
            thread.interrupt();
        }

        private ToastQueue() {
            this.thread = new HandlerThread("ToastHandlerThread");
            this.autoId = 1;
            this.lock = new Object();
            this.queueCount = 0;

            this.thread.start();
            this.handler = new Handler(this.thread.getLooper()) {
                @Override
                public void handleMessage(@NonNull Message msg) {
                    // Freeing the slot before run means the toast on screen does not count toward
                    // the limit of five.
                    subQueueCount();
                    ((Runnable)msg.obj).run();
                }
            };
        }

        private void addQueueCount() {
            synchronized (lock) {
                queueCount++;
            }
        }

        private void subQueueCount() {
            synchronized (lock) {
                queueCount--;
            }
        }
    }

    private WindowManager windowManager;
    private WindowManager.LayoutParams params;
    private final View view;
    private int duration;

    private int queueId = -1;
    /**
     * Window changes are posted here so they run on the main thread, although the show task runs
     * on the queue thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    @NonNull
    private final Activity activity;

    private NMToast(@NonNull Activity activity, @NonNull CharSequence text, int duration) {
        this.activity = activity;
        this.duration = duration;
        this.windowManager = (WindowManager)activity.getSystemService(Context.WINDOW_SERVICE);
        this.view = createToastView(activity, text);
        this.params = createLayoutParams();
    }

    /**
     * An attached view is removed first, because adding a view that is already attached throws. A
     * BadTokenException from addView is printed and this toast is skipped.
     */
    private void addToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null) {
                    windowManager.removeView(view);
                }

                try {
                    windowManager.addView(view, params);
                } catch (WindowManager.BadTokenException e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Places the toast bottom-centred for the current layout direction and raised by 64 dp. The
     * flags let touches and focus pass to the activity beneath and keep the screen on while the
     * toast is shown.
     */
    private WindowManager.LayoutParams createLayoutParams() {
        WindowManager.LayoutParams params = new WindowManager.LayoutParams();
        params.gravity = Gravity.getAbsoluteGravity(Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, activity.getResources().getConfiguration().getLayoutDirection());
        params.y = dpToPx(activity, TOAST_Y_OFFSET_DP);
        params.height = WindowManager.LayoutParams.WRAP_CONTENT;
        params.width = WindowManager.LayoutParams.WRAP_CONTENT;
        params.format = PixelFormat.TRANSLUCENT;
        params.windowAnimations = android.R.style.Animation_Toast;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            params.setFitInsetsIgnoringVisibility(true);
        }
        params.flags =
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON |
                        WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE |
                        WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE;

        return params;
    }

    private View createToastView(@NonNull Context context, @NonNull CharSequence text) {
        ToastView toastView = new ToastView(context);
        toastView.setText(text);
        return toastView;
    }

    /**
     * Rounds to the nearest pixel: for example, 64 dp at density 2.625 gives 168 px.
     */
    private int dpToPx(Context context, float dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    public static NMToast makeText(@NonNull Activity activity, int resId, int duration) {
        return makeText(activity, activity.getResources().getText(resId), duration);
    }

    private void removeToastView() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (view.getParent() != null) {
                    windowManager.removeViewImmediate(view);
                }
            }
        });
    }

    /**
     * A waiting toast is simply removed from the queue. If the view is attached, the queue thread
     * is interrupted to cut the sleep short and the removal is posted.
     */
    public void cancel() {
        ToastQueue.get().dequeue(queueId);
        if (view.getParent() != null) {
            ToastQueue.get().interrupt();
            removeToastView();
        }
    }

    /**
     * LENGTH_SHORT gives 2000 ms and LENGTH_LONG 3500 ms, while 1000 would show the toast for one
     * second. queueId keeps the last accepted id; a rejected show leaves it unchanged.
     */
    public void show() {
        final long fDelay;
        switch (duration) {
            case LENGTH_LONG:
                fDelay = LONG_DURATION_TIMEOUT;
                break;
            case LENGTH_SHORT:
                fDelay = SHORT_DURATION_TIMEOUT;
                break;
            default:
                // any other value is taken as milliseconds
                fDelay = duration;
                break;
        }

        int id = ToastQueue.get().enqueue(new Runnable() {
            @Override
            public void run() {
                try {
                    // Clears an interrupt from a cancel() that came after the previous toast's time.
                    Thread.interrupted();
                    addToastView();

                    // Sleeping on the queue thread holds back later toasts until this one is
                    // removed, without blocking the main thread.
                    Thread.sleep(fDelay);

                    removeToastView();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                    // An interrupt meant for another toast must not leave this one on screen.
                    removeToastView();
                }
            }
        });

        if (id != -1) {
            queueId = id;
        }
    }

    public static NMToast makeText(@NonNull Activity activity, @NonNull CharSequence text, int duration) {
        return new NMToast(activity, text, duration);
    }
}
