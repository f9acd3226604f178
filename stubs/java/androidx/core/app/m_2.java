package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;

/**
 * Stand-in for the core library's notification manager, under the name the code calls: it hands
 * on to the platform's NotificationManager.
 */
public final class m_2 {
    private final NotificationManager manager;

    private m_2(Context context) {
        manager = context.getSystemService(NotificationManager.class);
    }

    public static m_2 e(Context context) {
        return new m_2(context);
    }

    /** Creates a notification channel. */
    public void d(NotificationChannel channel) {
        manager.createNotificationChannel(channel);
    }

    /** Posts a notification. */
    public void g(int id, Notification notification) {
        manager.notify(id, notification);
    }

    /** Cancels a notification. */
    public void b(int id) {
        manager.cancel(id);
    }
}
