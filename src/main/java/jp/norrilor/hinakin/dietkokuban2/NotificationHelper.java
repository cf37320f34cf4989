/*
 * Context wrapper that owns the app's notification setup. On Android O and later, its constructor
 * registers the Diet channel. getNotification returns a builder bound to that channel with title
 * and small icon filled in, and notify posts a built notification. The NotificationManager is
 * fetched once and cached on first use; on O and later, that first use is the constructor's
 * channel registration.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.os.Build;

public class NotificationHelper extends ContextWrapper {
    private static final String CHANNEL_GENERAL_ID = "Diet";
    private NotificationManager manager;

    public NotificationHelper(Context base) {
        super(base);
        if (isOreoOrLater()) {
            // Runs on every construction; re-creating an existing channel id keeps its stored
            // importance, so changing IMPORTANCE_LOW here does not affect devices that already
            // have the channel.
            NotificationChannel channel = ApiHelper.newChannel(CHANNEL_GENERAL_ID, "DietKokuban Notifications", NotificationManager.IMPORTANCE_LOW);
            getManager().createNotificationChannel(channel);
        }
    }

    public Notification.Builder getNotification() {
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder = ApiHelper.newBuilder(this, CHANNEL_GENERAL_ID);
        } else {
            // Before O there is no channel, so the builder is made without one.
            builder = new Notification.Builder(this);
        }
        // The second setContentTitle replaces the first, so the visible title is the notification
        // string.
        return builder.setContentTitle(getString(R.string.app_name)).setContentTitle(getResources().getString(R.string.notification)).setSmallIcon(R.drawable.iconnotify_foreground);
    }

    public void notify(int id, Notification.Builder builder) {
        getManager().notify(id, builder.build());
    }

    public boolean isNotificationActive() {
        // Counts only notifications this app has posted that are still showing.
        return getManager().getActiveNotifications().length > 0;
    }

    private NotificationManager getManager() {
        if (this.manager == null) {
            this.manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.manager;
    }

    private boolean isOreoOrLater() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
