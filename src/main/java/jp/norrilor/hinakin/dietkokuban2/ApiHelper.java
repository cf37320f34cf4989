/*
 * Static pass-throughs to platform calls that exist only on newer API levels: building a
 * notification channel and a channel-bound builder, plus the flag-based stopForeground and typed
 * startForeground on SensorJobService. Callers reach them only behind their own SDK_INT checks.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.Notification;
import android.app.NotificationChannel;
import android.content.Context;

public final class ApiHelper {
    public static Notification.Builder newBuilder(Context context, String channelId) {
        return new Notification.Builder(context, channelId);
    }

    public static NotificationChannel newChannel(String channelId, CharSequence name, int importance) {
        return new NotificationChannel(channelId, name, importance);
    }

    public static void stopForeground(SensorJobService sensorJobService, int flags) {
        sensorJobService.stopForeground(flags);
    }

    public static void startForeground(SensorJobService sensorJobService, int id, Notification notification, int foregroundServiceType) {
        sensorJobService.startForeground(id, notification, foregroundServiceType);
    }
}
