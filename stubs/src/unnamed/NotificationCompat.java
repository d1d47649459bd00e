// Stand-in for androidx.core.app.NotificationCompat (the AndroidX core library, which cannot be had
// here), under the name the app's code uses. Only the members the app calls; it hands the work to
// android.app.Notification.Builder.
package unnamed;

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

        // small icon
        public Builder a(int icon) {
            builder.setSmallIcon(icon);
            return this;
        }

        // title
        public Builder a(CharSequence title) {
            builder.setContentTitle(title);
            return this;
        }

        // text
        public Builder b(CharSequence text) {
            builder.setContentText(text);
            return this;
        }

        // ongoing
        public Builder b(boolean ongoing) {
            builder.setOngoing(ongoing);
            return this;
        }

        // auto-cancel
        public Builder c(boolean autoCancel) {
            builder.setAutoCancel(autoCancel);
            return this;
        }

        // content intent
        public Builder a(PendingIntent contentIntent) {
            builder.setContentIntent(contentIntent);
            return this;
        }

        // action button
        public Builder a(int icon, CharSequence title, PendingIntent intent) {
            // The int-icon form, as minSdk 21 has no Icon.
            builder.addAction(icon, title, intent);
            return this;
        }

        public Builder a(BigTextStyle style) {
            builder.setStyle(new Notification.BigTextStyle().bigText(style.bigText));
            return this;
        }

        // build; a notification without its channel is dropped on API 26+, so the channel is
        // created the first time it is needed
        public Notification b() {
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

        // big text
        public BigTextStyle a(CharSequence bigText) {
            this.bigText = bigText;
            return this;
        }
    }
}
