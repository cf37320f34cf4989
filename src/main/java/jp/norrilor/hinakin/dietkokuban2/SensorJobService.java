/*
 * Foreground service that turns the device's cumulative step counter into a daily step total.
 * Counter events arrive on a private HandlerThread. Each event is checked against four preference
 * values kept through DietKokubanConfigureActivity: base counter, last counter, carried steps and
 * day. The day's total is then written, through WeightProvider.CONTENT_URI3, to a row keyed by
 * local midnight in epoch seconds, and every DietKokubanWidget instance is redrawn. onCreate must
 * create the thread before registering the listener so that the handler exists.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.Notification;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.widget.Toast;

import java.util.Calendar;

public class SensorJobService extends Service implements SensorEventListener {
    /**
     * Columns for the lookup of today's row; only the row count is used.
     */
    private static final String[] stepproj = {"_id", "cdate", "step"};
    private Handler mBackgroundHandler;
    private HandlerThread mBackgroundThread;
    Sensor sensor;
    SensorManager sensorManager;

    @Override
    public IBinder onBind(Intent i) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Built on every start command; making the helper also registers the notification channel
        // on O and later.
        Notification.Builder builder = new NotificationHelper(this).getNotification();
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            // A service started with startForegroundService must call startForeground promptly;
            // from API 34 a type is required.
            startForeground(1, builder.build());
        } else {
            ApiHelper.startForeground(this, 1, builder.build(), ServiceInfo.FOREGROUND_SERVICE_TYPE_HEALTH);
        }
        // The system restarts the service after killing it.
        return START_STICKY;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        this.sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
        // On devices without a step counter the service stays up but records nothing.
        this.sensor = this.sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
        startBackgroundThread();
        if (this.sensor != null) {
            // Events are delivered on the background thread's handler, so the preference and
            // provider work in onSensorChanged runs off the main thread.
            this.sensorManager.registerListener(this, this.sensor, SensorManager.SENSOR_DELAY_UI, this.mBackgroundHandler);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        stopBackgroundThread();
        if (this.sensorManager != null) {
            this.sensorManager.unregisterListener(this);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ApiHelper.stopForeground(this, STOP_FOREGROUND_REMOVE);
        } else {
            stopForeground(true);
        }
    }

    private void startBackgroundThread() {
        this.mBackgroundThread = new HandlerThread("SensorBackground");
        this.mBackgroundThread.start();
        this.mBackgroundHandler = new Handler(this.mBackgroundThread.getLooper());
    }

    private void stopBackgroundThread() {
        if (this.mBackgroundThread != null) {
            // quitSafely lets already queued sensor events finish before the looper stops, and
            // join waits for that.
            this.mBackgroundThread.quitSafely();
            try {
                this.mBackgroundThread.join();
                this.mBackgroundThread = null;
                this.mBackgroundHandler = null;
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        if (event != null && event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
            Calendar logtime = Calendar.getInstance();
            logtime.set(Calendar.YEAR, logtime.get(Calendar.YEAR));
            logtime.set(Calendar.MONTH, logtime.get(Calendar.MONTH));
            logtime.set(Calendar.DAY_OF_MONTH, logtime.get(Calendar.DAY_OF_MONTH));
            // Milliseconds are not cleared, but the division by 1000 below drops them, so today is
            // local midnight in whole seconds.
            logtime.set(Calendar.HOUR_OF_DAY, 0);
            logtime.set(Calendar.MINUTE, 0);
            logtime.set(Calendar.SECOND, 0);
            Calendar yesterday = Calendar.getInstance();
            // Yesterday is a fixed 24 hours before today's midnight; it is compared with the
            // stored day to tell a following day from a gap of days.
            yesterday.setTimeInMillis(logtime.getTimeInMillis() - 86400000);
            long today = logtime.getTimeInMillis() / 1000;
            long yesterdayval = yesterday.getTimeInMillis() / 1000;
            Context appCx = getApplicationContext();
            // prevstep is the counter value treated as zero, beforestep the last counter seen,
            // currentstep the steps carried in, and currentday the midnight they belong to.
            // Today's total is carried + last - base, and a negative base or last sends the event
            // to the initialising branch below.
            int prevstep = DietKokubanConfigureActivity.loadValuePref(appCx);
            int beforestep = DietKokubanConfigureActivity.loadNewValuePref(appCx);
            int currentstep = DietKokubanConfigureActivity.loadShiftValuePref(appCx);
            long currentday = DietKokubanConfigureActivity.loadValueDatePref(appCx);
            if (prevstep >= 0 && beforestep >= 0) {
                // Sensor counter dropped below the last stored value
                if (((int) event.values[0]) < beforestep) {
                    if (currentday == today) {
                        // Example: base 1000, last 1500, carried 0, counter now 20: total = 0 +
                        // 1500 - 1000 + 20 = 520, then base and last both become 20 and 520 is
                        // carried.
                        currentstep = (currentstep + beforestep) - prevstep + (int) event.values[0];
                        int newstep = (int) event.values[0];
                        DietKokubanConfigureActivity.saveValuePref(appCx, newstep);
                        DietKokubanConfigureActivity.saveNewValuePref(appCx, newstep);
                        DietKokubanConfigureActivity.saveShiftValuePref(appCx, currentstep);
                    } else {
                        // On a later day the earlier day's carried steps are not today's.
                        currentstep = (int) event.values[0];
                        int newstep = (int) event.values[0];
                        DietKokubanConfigureActivity.saveValuePref(appCx, newstep);
                        DietKokubanConfigureActivity.saveNewValuePref(appCx, newstep);
                        DietKokubanConfigureActivity.saveShiftValuePref(appCx, currentstep);
                        DietKokubanConfigureActivity.saveValueDatePref(appCx, (int) today);
                    }
                } else if (currentday != today) {
                    // First reading of a new day: yesterday's last counter becomes the base
                    int todayval;
                    // Example: yesterday ended with last counter 5000 and today's first reading is
                    // 5030, so base becomes 5000 and the total is 30. After a gap of days, the
                    // reading itself becomes the base and the total starts at 0.
                    if (currentday == yesterdayval) {
                        todayval = (int) event.values[0];
                    } else {
                        beforestep = (int) event.values[0];
                        todayval = beforestep;
                    }
                    DietKokubanConfigureActivity.saveValuePref(appCx, beforestep);
                    DietKokubanConfigureActivity.saveNewValuePref(appCx, todayval);
                    DietKokubanConfigureActivity.saveValueDatePref(appCx, (int) today);
                    DietKokubanConfigureActivity.saveShiftValuePref(appCx, 0);
                    currentstep = todayval - beforestep;
                } else {
                    DietKokubanConfigureActivity.saveNewValuePref(appCx, (int) event.values[0]);
                    // Same day, no drop: total = carried + counter - base; for example, carried
                    // 520, base 20 and counter 50 give 550. The carried value itself is not
                    // rewritten.
                    currentstep += (int) event.values[0] - prevstep;
                }
            } else {
                // With base or last unset, the current counter becomes both, and the stored
                // carried value is kept and reported as the total.
                int newstep = (int) event.values[0];
                DietKokubanConfigureActivity.saveValuePref(appCx, newstep);
                DietKokubanConfigureActivity.saveNewValuePref(appCx, newstep);
                DietKokubanConfigureActivity.saveValueDatePref(appCx, (int) today);
                DietKokubanConfigureActivity.saveShiftValuePref(appCx, currentstep);
            }
            // Clamped so the stored row never holds a negative total.
            if (currentstep < 0) {
                currentstep = 0;
            }
            String[] ids = {Long.toString(today)};
            ContentValues values = new ContentValues();
            Uri uri = WeightProvider.CONTENT_URI3;
            values.put("cdate", ids[0]);
            values.put("step", currentstep);
            // Looks up today's row by cdate to choose between insert and update, so repeated
            // events on one day rewrite the same row.
            Cursor c = appCx.getContentResolver().query(uri, stepproj, "cdate=?", ids, null);
            if (c == null) {
                Toast.makeText(appCx, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                // With no cursor the reading is dropped after the toast; the preferences saved
                // above stay as written.
                return;
            }
            if (c.getCount() == 0) {
                appCx.getContentResolver().insert(uri, values);
            } else {
                appCx.getContentResolver().update(uri, values, "cdate=?", ids);
            }
            c.close();
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(appCx);
            // Every placed instance of the widget is redrawn after each write.
            int[] appWidgetIds = appWidgetManager.getAppWidgetIds(new ComponentName(appCx, DietKokubanWidget.class));
            for (int appWidgetId : appWidgetIds) {
                DietKokubanWidget.updateAppWidget(appCx, appWidgetManager, appWidgetId);
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
