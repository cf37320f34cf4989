/*
 * Tests SensorJobService by feeding a shadow step-counter sensor and reading back what the service
 * stored per day in WeightProvider's step table. Helpers start the service as the app does, push
 * one cumulative counter reading to its listeners, read the single row for a day, and preset the
 * four preferences the service keeps between readings. Presetting those preferences between events
 * lets a test act out a reboot, which resets the counter, or a change of day without real time
 * passing.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
public class SensorJobServiceTest {
    private static final Uri STEPS = Uri.parse("content://jp.norrilor.hinakin.dietkokuban2.WeightProvider/step");
    /**
     * Seconds in a day, in the same unit as today().
     */
    private static final long DAY = 86400;
    private final Context context = RuntimeEnvironment.getApplication();
    private final ShadowSensorManager sensors =
            shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE));
    /**
     * The service cannot find this sensor until a test passes it to addSensor; the last test
     * leaves it out on purpose.
     */
    private final Sensor stepCounter = ShadowSensor.newInstance(Sensor.TYPE_STEP_COUNTER);

    /** Local midnight of today in epoch seconds, as the app keys its step rows. */
    static long today() {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        // Milliseconds are never reset, but the division drops them: at 14:30:12.345 the calendar
        // becomes 00:00:00.345, which truncates to the midnight second.
        return calendar.getTimeInMillis() / 1000;
    }

    /** Starts the service as the app does, through startForegroundService. */
    private ServiceController<SensorJobService> startService() {
        // The intent recorded by the shadow application is passed to buildService, so the service
        // receives what startForegroundService sent; startCommand uses flags 0 and start id 1.
        context.startForegroundService(new Intent(context, SensorJobService.class));
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        return Robolectric.buildService(SensorJobService.class, started).create().startCommand(0, 1);
    }

    private void count(float counter) {
        sensors.sendSensorEventToListeners(
                SensorEventBuilder.newBuilder(stepCounter, new float[]{counter}).build());
    }

    /**
     * Fails unless exactly one row holds the given day, so duplicate rows for a day are caught
     * too.
     */
    private int storedSteps(long date) {
        try (Cursor c = context.getContentResolver().query(STEPS, new String[]{"step"},
                "cdate=?", new String[]{Long.toString(date)}, null)) {
            assertEquals(1, c.getCount());
            c.moveToFirst();
            return c.getInt(0);
        }
    }

    /** Prefs as the service leaves them: base counter, last counter, carried steps and the day. */
    private void state(int base, int last, int carried, long day) {
        // The day preference takes an int, so the epoch seconds are narrowed by the cast below.
        DietKokubanConfigureActivity.saveValuePref(context, base);
        DietKokubanConfigureActivity.saveNewValuePref(context, last);
        DietKokubanConfigureActivity.saveShiftValuePref(context, carried);
        DietKokubanConfigureActivity.saveValueDatePref(context, (int) day);
    }

    @Test
    public void countsTodaysStepsInForegroundAndRedrawsWidgets() {
        // The sensor must be added before the service starts, or it has nothing to register with.
        sensors.addSensor(stepCounter);
        int appWidgetId = shadowOf(AppWidgetManager.getInstance(context))
                .createWidget(DietKokubanWidget.class, R.layout.diet_kokuban_widget);
        ServiceController<SensorJobService> controller = startService();
        SensorJobService service = controller.get();
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        assertEquals("Diet", shadowOf(service).getLastForegroundNotification().getChannelId());

        // The first reading becomes the base, so the second one stores 1500 - 1000 = 500.
        count(1000);
        count(1500);
        assertEquals(500, storedSteps(today()));
        // The six walk digit views must show 500, with the three highest positions given as -1.
        DietKokubanWidgetTest.assertDigits(appWidgetId, new int[]{R.id.walk5, R.id.walk4,
                R.id.walk3, R.id.walk2, R.id.walk1, R.id.walk0}, -1, -1, -1, 5, 0, 0);

        // Destroying the service must both leave the foreground and unregister its sensor
        // listener.
        controller.destroy();
        assertTrue(shadowOf(service).isForegroundStopped());
        assertFalse(sensors.hasListener(service));
    }

    @Test
    public void counterResetAndNegativeCount() {
        sensors.addSensor(stepCounter);
        startService();
        // A reboot on the same day: the steps so far are carried.
        state(1000, 1500, 0, today());
        // A reading of 20 is below the last reading of 1500, which counts as a counter reset: the
        // 500 counted so far are carried, giving 500 + 20 = 520, then 500 + 50 = 550.
        count(20);
        assertEquals(520, storedSteps(today()));
        count(50);
        assertEquals(550, storedSteps(today()));
        // A reboot seen first on a later day: yesterday's carried steps are not added.
        state(1000, 1500, 300, today() - DAY);
        // The saved day is yesterday, so the 300 carried steps are dropped and only the new 20
        // count.
        count(20);
        assertEquals(20, storedSteps(today()));
        // A counter below the base on the same day gives a negative count, stored as 0.
        state(2000, 1000, 0, today());
        // 1500 is not below the last reading of 1000, so no reset is assumed; 1500 - 2000 = -500
        // is stored as 0.
        count(1500);
        assertEquals(0, storedSteps(today()));
    }

    @Test
    public void newDayCountsFromYesterdaysLastReadingOrAfterLongerGapFromZero() {
        sensors.addSensor(stepCounter);
        startService();
        state(3000, 5000, 0, today() - DAY);
        // One day later the last reading of 5000 becomes the base: 5030 gives 30 and 5100 gives
        // 100.
        count(5030);
        assertEquals(30, storedSteps(today()));
        count(5100);
        assertEquals(100, storedSteps(today()));

        state(3000, 5000, 0, today() - 3 * DAY);
        // Three days later the first reading, 7000, becomes the base and counts 0; 7040 then gives
        // 40.
        count(7000);
        assertEquals(0, storedSteps(today()));
        count(7040);
        assertEquals(40, storedSteps(today()));
    }

    @Test
    public void withoutStepCounterServiceStaysUpAndStoresNothing() {
        // No sensor was added, yet the service must neither stop itself nor skip its foreground
        // notification.
        SensorJobService service = startService().get();
        assertFalse(shadowOf(service).isStoppedBySelf());
        assertEquals(1, shadowOf(service).getLastForegroundNotificationId());
        try (Cursor c = context.getContentResolver().query(STEPS, new String[]{"step"}, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
