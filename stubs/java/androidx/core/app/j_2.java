package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

/**
 * Stand-in for the core library's notification helpers, under the names the code calls. The
 * builder j_2.e_2 hands on to the platform's Notification.Builder.
 */
public class j_2 {
    public static class e_2 {
        private final Notification.Builder builder;

        public e_2(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Title. */
        public e_2 l(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Text. */
        public e_2 k(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Small icon. */
        public e_2 B(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        /** Large icon. */
        public e_2 s(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Priority. */
        @SuppressWarnings("deprecation")
        public e_2 y(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Ongoing. */
        public e_2 x(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        /** Progress bar. */
        public e_2 z(int max, int progress, boolean indeterminate) {
            builder.setProgress(max, progress, indeterminate);
            return this;
        }

        /** An action button. */
        @SuppressWarnings("deprecation")
        public e_2 a(int icon, CharSequence title, PendingIntent intent) {
            builder.addAction(icon, title, intent);
            return this;
        }

        /** Builds the notification. */
        public Notification b() {
            return builder.build();
        }
    }
}
