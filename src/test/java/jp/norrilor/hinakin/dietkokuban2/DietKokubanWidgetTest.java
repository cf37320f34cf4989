/*
 * Robolectric tests for the home-screen widget. An ACTION_APPWIDGET_UPDATE broadcast for a
 * Robolectric-placed widget is followed by a main-looper idle, and then the image views of the
 * view Robolectric inflates from the widget's RemoteViews are checked. Weights, BMI, weight
 * change, steps and dates are drawn as one digit image per view, with a blank image for unused
 * places. Other tests tap widget views to open the weight and settings dialogs, send clamping
 * broadcasts and step the zoom. The static helpers shown, assertDigits, insert, rows and
 * setSetting work on the app's content provider and widget and are shared with
 * DietKokubanConfigureActivityTest.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.DatePicker;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DietKokubanWidgetTest {
    /**
     * Indexed by digit value, so DIGITS[5] is the image for 5.
     */
    private static final int[] DIGITS = {R.drawable.l0, R.drawable.l1, R.drawable.l2,
            R.drawable.l3, R.drawable.l4, R.drawable.l5, R.drawable.l6, R.drawable.l7,
            R.drawable.l8, R.drawable.l9};

    /** The drawable resource an image view of the widget shows. */
    static int shown(int appWidgetId, int viewId) {
        // getViewFor returns the view inflated from the widget's most recently applied
        // RemoteViews.
        View widget = shadowOf(AppWidgetManager.getInstance(RuntimeEnvironment.getApplication()))
                .getViewFor(appWidgetId);
        ImageView image = widget.findViewById(viewId);
        // Compares the resource the drawable was loaded from, not pixels.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    /** Each view shows the digit image of its digit, or the blank image for -1. */
    static void assertDigits(int appWidgetId, int[] viewIds, int... digits) {
        for (int i = 0; i < viewIds.length; i++) {
            // A negative digit expects the blank image R.drawable.ln; digits must have an entry
            // for each view id and each entry must be at most 9.
            int expected = digits[i] < 0 ? R.drawable.ln : DIGITS[digits[i]];
            assertEquals("digit " + i, expected, shown(appWidgetId, viewIds[i]));
        }
    }

    private static final String PROVIDER = "content://jp.norrilor.hinakin.dietkokuban2.WeightProvider/";
    private static final long DAY = 86400;
    private final Context context = RuntimeEnvironment.getApplication();
    private final int appWidgetId = shadowOf(AppWidgetManager.getInstance(context))
            .createWidget(DietKokubanWidget.class, R.layout.diet_kokuban_widget);

    /** Adds a weight or step row for this date key. */
    static void insert(String table, String key, int value) {
        Context context = RuntimeEnvironment.getApplication();
        ContentValues values = new ContentValues();
        // The date key is stored as a string under "cdate", and the value goes into a column named
        // like its table.
        values.put("cdate", key);
        values.put(table, value);
        context.getContentResolver().insert(Uri.parse(PROVIDER + table), values);
    }

    /** Rows of a table as "key=value", in its default order. */
    static List<String> rows(String table) {
        Context context = RuntimeEnvironment.getApplication();
        // Settings are keyed by "name" and hold "parameter"; weight and step rows are keyed by
        // "cdate" with a value column named after the table.
        String key = table.equals("setting") ? "name" : "cdate";
        String value = table.equals("setting") ? "parameter" : table;
        List<String> rows = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(Uri.parse(PROVIDER + table),
                new String[]{key, value}, null, null, null)) {
            while (c.moveToNext()) {
                // Values are read as ints, so tenths such as 653 are listed as "=653".
                rows.add(c.getString(0) + "=" + c.getInt(1));
            }
        }
        return rows;
    }

    private void update() {
        // setPackage makes the broadcast explicit to this app so the widget provider receives it
        // for just this id.
        context.sendBroadcast(new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                .setPackage(context.getPackageName())
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, new int[]{appWidgetId}));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps a view of the widget, as the launcher does. */
    private void tap(int viewId) {
        // Clicks the real view inflated from the RemoteViews; the idle lets the resulting
        // broadcast or activity start run.
        shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId)
                .findViewById(viewId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Intent nextActivity() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void displaysWeightBmiChangeStepsDateAndGraph() {
        long today = SensorJobServiceTest.today();
        // Weight goes from 65.0 two days ago to 65.3 yesterday, and today has 5200 steps.
        insert("weight", Long.toString(today - 2 * DAY), 650);
        insert("weight", Long.toString(today - DAY), 653);
        insert("step", Long.toString(today), 5200);
        update();

        assertDigits(appWidgetId, new int[]{R.id.weight0, R.id.weight1, R.id.weight2, R.id.weight3},
                -1, 6, 5, 3);
        // BMI uses the default height of 160: 65.3 / (1.6 × 1.6) ≈ 25.5, drawn as 2, 5, 5.
        assertDigits(appWidgetId, new int[]{R.id.bmi0, R.id.bmi1, R.id.bmi2}, 2, 5, 5);
        // The change 65.3 − 65.0 = 0.3 is drawn as blank, 0, 3 with a plus sign.
        assertDigits(appWidgetId, new int[]{R.id.pm0, R.id.pm1, R.id.pm2}, -1, 0, 3);
        assertEquals(R.drawable.plus, shown(appWidgetId, R.id.pm));
        // Steps fill six places from the highest; 5200 leaves the top two blank.
        assertDigits(appWidgetId, new int[]{R.id.walk5, R.id.walk4, R.id.walk3, R.id.walk2,
                R.id.walk1, R.id.walk0}, -1, -1, 5, 2, 0, 0);
        assertEquals(R.drawable.clear, shown(appWidgetId, R.id.clear));

        Calendar now = Calendar.getInstance();
        int month = now.get(Calendar.MONTH) + 1;
        int date = now.get(Calendar.DATE);
        // A one-digit month fills only tuki0d; otherwise tuki1 and tuki0 hold tens and units and
        // tuki0d is blank, so 7 gives blank, blank, 7 and 12 gives 1, 2, blank.
        assertDigits(appWidgetId, new int[]{R.id.tuki1, R.id.tuki0, R.id.tuki0d},
                month < 10 ? new int[]{-1, -1, month} : new int[]{month / 10, month % 10, -1});
        assertDigits(appWidgetId, new int[]{R.id.hi1, R.id.hi0, R.id.hi0d},
                date < 10 ? new int[]{-1, -1, date} : new int[]{date / 10, date % 10, -1});
        // Calendar's DAY_OF_WEEK starts at Sunday = 1, so index 0 is Sunday's image.
        int week = now.get(Calendar.DAY_OF_WEEK) - 1;
        assertEquals(new int[]{R.drawable.hi, R.drawable.tuki, R.drawable.tue, R.drawable.wed,
                R.drawable.thu, R.drawable.fri, R.drawable.sat}[week], shown(appWidgetId, R.id.week));
        assertEquals(new int[]{R.drawable.nityoku07, R.drawable.nityoku01, R.drawable.nityoku02,
                R.drawable.nityoku03, R.drawable.nityoku04, R.drawable.nityoku05,
                R.drawable.nityoku06}[week], shown(appWidgetId, R.id.nityoku));
        ImageView graph = shadowOf(AppWidgetManager.getInstance(context)).getViewFor(appWidgetId)
                .findViewById(R.id.canvas);
        assertNotNull(graph.getDrawable());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void emptyTablesShow666AndCreateDefaultSettings() {
        // With empty tables the weight reads 66.6, and the update creates the four default setting
        // rows.
        update();
        assertDigits(appWidgetId, new int[]{R.id.weight0, R.id.weight1, R.id.weight2, R.id.weight3},
                -1, 6, 6, 6);
        assertEquals(List.of("currentheight=160", "targetstep=4", "targetweight=666", "zoom=1"),
                rows("setting"));
    }

    @Test
    public void digitsKeepInnerZerosAndShowNegativeChange() {
        long today = SensorJobServiceTest.today();
        // 105.3 falling to 103.0 checks that inner and trailing zeros stay drawn and that the
        // change shows as minus 2.3.
        insert("weight", Long.toString(today - 2 * DAY), 1053);
        insert("weight", Long.toString(today - DAY), 1030);
        // 100005 fills all six step places, keeping its inner zeros.
        insert("step", Long.toString(today), 100005);
        update();
        assertDigits(appWidgetId, new int[]{R.id.weight0, R.id.weight1, R.id.weight2, R.id.weight3},
                1, 0, 3, 0);
        assertDigits(appWidgetId, new int[]{R.id.pm0, R.id.pm1, R.id.pm2}, -1, 2, 3);
        assertEquals(R.drawable.minus, shown(appWidgetId, R.id.pm));
        assertDigits(appWidgetId, new int[]{R.id.walk5, R.id.walk4, R.id.walk3, R.id.walk2,
                R.id.walk1, R.id.walk0}, 1, 0, 0, 0, 0, 5);
    }

    @Test
    public void graphTapOpensConfigureScreenForThisWidget() {
        // Tapping the graph opens the configure screen for this widget's id.
        tap(R.id.canvas);
        Intent started = nextActivity();
        assertEquals(DietKokubanConfigureActivity.class.getName(), started.getComponent().getClassName());
        assertEquals(appWidgetId, started.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
    }

    private <T extends Activity> T open(Class<T> activityClass, Intent intent) {
        // Checks which activity the intent targets before building it from that intent.
        assertEquals(activityClass.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(activityClass, intent).setup().get();
    }

    private static void setDate(DatePicker picker, long seconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        // DatePicker months are zero-based like Calendar's, so they pass through unchanged.
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH));
    }

    /** Sets a setting row, which the placed widget has created. */
    static void setSetting(String name, int parameter) {
        ContentValues values = new ContentValues();
        // Only updates an existing row; a missing name changes nothing and creates no row.
        values.put("parameter", parameter);
        RuntimeEnvironment.getApplication().getContentResolver().update(
                Uri.parse(PROVIDER + "setting"), values, "name=?", new String[]{name});
    }

    @Test
    public void weightTapOpensDialogWhoseUpdateStoresWeightForPickedDay() {
        long today = SensorJobServiceTest.today();
        insert("weight", Long.toString(today - 2 * DAY), 650);
        insert("weight", Long.toString(today - DAY), 653);
        // Tapping a weight digit opens WidgetDialogActivity, which shows the newest weight, 653.
        tap(R.id.weight1);
        WidgetDialogActivity dialog = open(WidgetDialogActivity.class, nextActivity());
        WeightNumberPicker weight = dialog.findViewById(R.id.weightpicker);
        DatePicker date = dialog.findViewById(R.id.pickerdate);
        assertEquals(653, weight.getValue());

        setDate(date, today - 2 * DAY);
        // Picking another date loads that day's stored weight into the picker.
        assertEquals(650, weight.getValue());
        weight.setValue(648);
        dialog.findViewById(R.id.update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Updating a date that already has a row replaces its value instead of adding a row.
        assertEquals(List.of((today - 2 * DAY) + "=648", (today - DAY) + "=653"), rows("weight"));

        // A second update on that day changes the row; the weight for today adds one.
        dialog = open(WidgetDialogActivity.class, new Intent(context, WidgetDialogActivity.class));
        setDate((DatePicker) dialog.findViewById(R.id.pickerdate), today - 2 * DAY);
        // This dialog keeps the 648 loaded for that day, so the row is unchanged.
        dialog.findViewById(R.id.update_btn).performClick();
        dialog = open(WidgetDialogActivity.class, new Intent(context, WidgetDialogActivity.class));
        ((WeightNumberPicker) dialog.findViewById(R.id.weightpicker)).setValue(645);
        dialog.findViewById(R.id.update_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of((today - 2 * DAY) + "=648", (today - DAY) + "=653", today + "=645"),
                rows("weight"));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void weightDialogSnapsFutureDateBackAndCancelStoresNothing() {
        WidgetDialogActivity dialog = open(WidgetDialogActivity.class,
                new Intent(context, WidgetDialogActivity.class));
        DatePicker date = dialog.findViewById(R.id.pickerdate);
        // A date one day ahead is snapped back to today.
        setDate(date, SensorJobServiceTest.today() + DAY);
        Calendar now = Calendar.getInstance();
        assertEquals(now.get(Calendar.DAY_OF_MONTH), date.getDayOfMonth());
        assertEquals(now.get(Calendar.MONTH), date.getMonth());

        dialog.findViewById(R.id.cancel_btn).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // Cancel finishes the dialog without storing anything.
        assertEquals(List.of(), rows("weight"));
    }

    @Test
    public void keshiTapOpensSettingsWhoseUpdateStoresThem() {
        update();
        tap(R.id.keshi);
        SettingDialogActivity dialog = open(SettingDialogActivity.class, nextActivity());
        WeightNumberPicker height = dialog.findViewById(R.id.heightpicker1);
        WeightNumberPicker target = dialog.findViewById(R.id.targetpicker);
        WeightNumberPicker step = dialog.findViewById(R.id.steppicker);
        // The settings dialog opens with the defaults: height 160, target 666, step 4.
        assertEquals(List.of(160, 666, 4), List.of(height.getValue(), target.getValue(), step.getValue()));

        height.setValue(0);
        target.setValue(600);
        step.setValue(7);
        dialog.findViewById(R.id.update_btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(dialog.isFinishing());
        // A height of 0 is clamped to 1.
        assertEquals(List.of("currentheight=1", "targetstep=7", "targetweight=600", "zoom=1"),
                rows("setting"));

        // A cancelled settings dialog leaves the stored step at 7, not the 9 picked.
        dialog = open(SettingDialogActivity.class, new Intent(context, SettingDialogActivity.class));
        ((WeightNumberPicker) dialog.findViewById(R.id.steppicker)).setValue(9);
        dialog.findViewById(R.id.cancel_btn2).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("currentheight=1", "targetstep=7", "targetweight=600", "zoom=1"),
                rows("setting"));
    }

    @Test
    public void outOfRangeSettingsAndWeightsAreClamped() {
        update();
        // Settings and weights arrive as broadcasts whose action and extras are prefixed with the
        // package name.
        String prefix = "jp.norrilor.hinakin.dietkokuban2.";
        Intent widget = new Intent(context, DietKokubanWidget.class);
        context.sendBroadcast(new Intent(widget).setAction(prefix + "EXTRA_SETTING1")
                .putExtra(prefix + "EXTRA_SETTING1", 250)
                .putExtra(prefix + "EXTRA_SETTING2", 2000)
                .putExtra(prefix + "EXTRA_SETTING3", -1));
        context.sendBroadcast(new Intent(widget).setAction(prefix + "EXTRA_WEIGHT1")
                .putExtra(prefix + "EXTRA_WEIGHT1", 2000)
                .putExtra(prefix + "EXTRA_DATE1", -5L));
        context.sendBroadcast(new Intent(widget).setAction(prefix + "EXTRA_WEIGHT1")
                .putExtra(prefix + "EXTRA_WEIGHT1", -1)
                .putExtra(prefix + "EXTRA_DATE1", 100L));
        // All three broadcasts are queued on the main looper, so one idle delivers them in order.
        shadowOf(Looper.getMainLooper()).idle();
        // As asserted, the three out-of-range settings end as height 1, target step 0 and target
        // weight 0; the two weights are stored as 0 under keys 0 and 100.
        assertEquals(List.of("currentheight=1", "targetstep=0", "targetweight=0", "zoom=1"),
                rows("setting"));
        assertEquals(List.of("0=0", "100=0"), rows("weight"));
    }

    @Test
    public void zoomTapsStepWithinOneToSeven() {
        update();
        // Zoom is the fourth setting row; zoomup lowers it and stops at 1, so 3 goes to 2, then 1,
        // then stays 1.
        setSetting("zoom", 3);
        tap(R.id.zoomup);
        assertEquals("zoom=2", rows("setting").get(3));
        tap(R.id.zoomup);
        tap(R.id.zoomup);
        assertEquals("zoom=1", rows("setting").get(3));
        // zoomdown raises it and stops at 7: 6 goes to 7 and stays 7.
        setSetting("zoom", 6);
        tap(R.id.zoomdown);
        tap(R.id.zoomdown);
        assertEquals("zoom=7", rows("setting").get(3));
    }

    @Test
    public void nityokuTapRedrawsFromTables() {
        insert("weight", Long.toString(SensorJobServiceTest.today()), 653);
        insert("step", Long.toString(SensorJobServiceTest.today()), 5200);
        update();
        // A tap on the weekday image redraws from the tables, leaving the settings at their
        // defaults and showing no toast.
        tap(R.id.nityoku);
        assertEquals(List.of("currentheight=160", "targetstep=4", "targetweight=666", "zoom=1"),
                rows("setting"));
        assertNull(ShadowToast.getLatestToast());
    }
}
