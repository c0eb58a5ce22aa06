/** Stand-in for AndroidX NotificationCompat (AndroidX is an AAR that Maven puts on no class path): only the Builder members this app calls, handing the work to the framework's Notification.Builder. */
package androidx.core.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public final class NotificationCompat {
    private NotificationCompat() {
    }

    public static class Builder {
        private final Notification.Builder builder;

        public Builder(Context context, String channelId) {
            builder = new Notification.Builder(context, channelId);
        }

        /** Small icon. */
        public Builder u(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setLargeIcon(Bitmap icon) {
            builder.setLargeIcon(icon);
            return this;
        }

        /** Auto cancel. */
        public Builder f(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        /** Content title. */
        public Builder k(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        /** Content text. */
        public Builder j(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        /** Defaults (Notification.DEFAULT_* flags). */
        @SuppressWarnings("deprecation")
        public Builder l(int defaults) {
            builder.setDefaults(defaults);
            return this;
        }

        /** Priority (Notification.PRIORITY_* value). */
        @SuppressWarnings("deprecation")
        public Builder s(int priority) {
            builder.setPriority(priority);
            return this;
        }

        /** Content intent. */
        public Builder i(PendingIntent intent) {
            builder.setContentIntent(intent);
            return this;
        }

        /** Channel id. */
        public Builder g(String channelId) {
            builder.setChannelId(channelId);
            return this;
        }

        /** Build. */
        public Notification b() {
            return builder.build();
        }
    }
}
