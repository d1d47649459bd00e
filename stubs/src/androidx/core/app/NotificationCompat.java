// Stand-in for androidx.core.app.NotificationCompat (the AndroidX core library, which cannot be had
// here). Only the members the app calls; it hands the work to android.app.Notification.Builder.
package androidx.core.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.os.Build;

public class NotificationCompat {

    public static class Builder {
        private Context context;
        private String channelId;
        private Notification.Builder builder;

        public Builder(Context context, String channelId) {
            this.context = context;
            this.channelId = channelId;
            builder = Build.VERSION.SDK_INT >= 26 ? new Notification.Builder(context, channelId)
                    : new Notification.Builder(context);
        }

        public Builder setSmallIcon(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        public Builder setContentTitle(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        public Builder setContentText(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        public Builder setOngoing(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        public Builder setAutoCancel(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        public Builder setContentIntent(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        public Builder addAction(int icon, CharSequence title, PendingIntent intent) {
            // The int-icon form, as minSdk 21 has no Icon.
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder setStyle(BigTextStyle style) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            return this;
        }

        // A notification without its channel is dropped on API 26+, so the channel is
        // created the first time it is needed
        public Notification build() {
            if (Build.VERSION.SDK_INT >= 26) {
                NotificationManager manager = (NotificationManager) context
                        .getSystemService(Context.NOTIFICATION_SERVICE);
                if (manager.getNotificationChannel(channelId) == null) {
                    manager.createNotificationChannel(new NotificationChannel(channelId, channelId,
                            NotificationManager.IMPORTANCE_DEFAULT));
                }
            }
            return builder.build();
        }
    }

    public static class BigTextStyle {
        private CharSequence bigText;

        public BigTextStyle bigText(CharSequence bigText) {
            this.bigText = bigText;
            return this;
        }
    }
}
