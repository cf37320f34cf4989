/*
 * Robolectric tests for the widget's configure screen. They start it with a placed widget's id,
 * answer the Disclosure activity it launches by building Disclosure and feeding its result code
 * and intent back, then check the history lists, the activity-recognition request, the OK button's
 * job, service and widget result, and CSV export and import through FolderDocumentsProvider. Table
 * rows and settings are seeded through the provider with DietKokubanWidgetTest's helpers, and
 * dates are keyed by epoch seconds from SensorJobServiceTest.today(). The disclosure choice lives
 * in shared preferences, so once accepted it persists for later start() calls in the same test.
 * Export and import need documents() called first, and they idle the main looper after the picker
 * result so that the file work finishes before assertions.
 */
package jp.norrilor.hinakin.dietkokuban2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.PowerManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.function.Consumer;

import documents.FolderDocumentsProvider;

@RunWith(RobolectricTestRunner.class)
public class DietKokubanConfigureActivityTest {
    /**
     * Base URI of the app's weight provider; the table name ("weight", "step" or "setting") is
     * appended.
     */
    private static final String PROVIDER = "content://jp.norrilor.hinakin.dietkokuban2.WeightProvider/";
    /**
     * Seconds per day; date keys are epoch seconds, so today - DAY is yesterday's key.
     */
    private static final long DAY = 86400;
    private final Context context = RuntimeEnvironment.getApplication();
    /**
     * Registers a DietKokubanWidget instance with Robolectric's AppWidgetManager; JUnit builds a
     * fresh test object per test, so each test gets its own id.
     */
    private final int appWidgetId = shadowOf(AppWidgetManager.getInstance(context))
            .createWidget(DietKokubanWidget.class, R.layout.diet_kokuban_widget);

    /**
     * setup() drives the activity through create, start and resume, so anything it launches or
     * finishes during startup is visible right after.
     */
    private Activity start() {
        return Robolectric.buildActivity(DietKokubanConfigureActivity.class,
                new Intent(context, DietKokubanConfigureActivity.class)
                        .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId)).setup().get();
    }

    /** Starts the configure screen with the disclosure already accepted. */
    Activity startAccepted() {
        // commit() writes synchronously, so the value is stored before start() lets the activity
        // read it.
        context.getSharedPreferences(DietKokubanConfigureActivity.PREFS_NAME, 0).edit()
                .putString(DietKokubanConfigureActivity.PREF_PREFIX_DISCLOSURE_KEY, "accepted").commit();
        return start();
    }

    /** The next activity started for a result with this class name or action; others are passed over. */
    static Intent startedFor(Activity activity, String classNameOrAction) {
        ShadowActivity.IntentForResult started;
        // getNextStartedActivityForResult removes each entry it returns, so skipped intents are
        // gone and a later call only sees newer starts; null means the queue is exhausted.
        while ((started = shadowOf(activity).getNextStartedActivityForResult()) != null) {
            // A picker is matched by action and an activity by component class name; intents with
            // neither match are passed over.
            if (classNameOrAction.equals(started.intent.getAction()) || (started.intent.getComponent() != null
                    && classNameOrAction.equals(started.intent.getComponent().getClassName()))) {
                return started.intent;
            }
        }
        return null;
    }

    /** Runs Disclosure from the configure screen's intent, lets it act, and hands its result back. */
    private Disclosure answerDisclosure(Activity configure, Consumer<Disclosure> act) {
        Intent intent = startedFor(configure, Disclosure.class.getName());
        // Disclosure is built from the very intent the configure screen sent, so it sees the same
        // extras, including the widget id.
        Disclosure disclosure = Robolectric.buildActivity(Disclosure.class, intent).setup().get();
        act.accept(disclosure);
        // Delivers Disclosure's result as the framework would after it finishes, which reaches the
        // configure screen's result handling.
        shadowOf(configure).receiveResult(intent, shadowOf(disclosure).getResultCode(),
                shadowOf(disclosure).getResultIntent());
        return disclosure;
    }

    /**
     * setSetting only updates existing rows, so these values take effect only on setting rows
     * already present.
     */
    private static void settings(int height, int targetWeight, int targetStep) {
        DietKokubanWidgetTest.setSetting("currentheight", height);
        DietKokubanWidgetTest.setSetting("targetweight", targetWeight);
        DietKokubanWidgetTest.setSetting("targetstep", targetStep);
    }

    /** The texts of a list's rows, as laid out on screen. */
    private static List<String> shownRows(Activity activity, int listId) {
        RecyclerView list = activity.findViewById(listId);
        // Without an explicit measure and layout the RecyclerView attaches no child rows and
        // getChildCount is 0; only rows fitting in the 800-pixel height are returned.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 800);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            ViewGroup row = (ViewGroup) list.getChildAt(i);
            // Each row's first two TextViews are joined with a space, such as a slash date
            // followed by "66.0kg".
            rows.add(((TextView) row.getChildAt(0)).getText() + " " + ((TextView) row.getChildAt(1)).getText());
        }
        return rows;
    }

    /**
     * Converts epoch seconds to a local calendar date; with "/" a day in March, 7th, gives
     * "year/03/07" padded and "year/3/7" unpadded.
     */
    private static String ymd(long seconds, String separator, boolean padded) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(seconds * 1000);
        String format = padded ? "%d%s%02d%s%02d" : "%d%s%d%s%d";
        return String.format(Locale.ROOT, format, calendar.get(Calendar.YEAR), separator,
                calendar.get(Calendar.MONTH) + 1, separator, calendar.get(Calendar.DAY_OF_MONTH));
    }

    private FolderDocumentsProvider documents() {
        // Registers the provider under its authority so that treeUri() and documentUri() resolve
        // through the content resolver.
        return Robolectric.setupContentProvider(FolderDocumentsProvider.class, FolderDocumentsProvider.AUTHORITY);
    }

    /** Taps writecsv2 and picks the documents folder. */
    private void export(Activity configure) {
        configure.findViewById(R.id.writecsv2).performClick();
        // Tapping writecsv2 opens a folder picker; answering it with the provider's tree URI makes
        // the export write there.
        Intent picker = startedFor(configure, Intent.ACTION_OPEN_DOCUMENT_TREE);
        shadowOf(configure).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.treeUri()));
        // The save runs as posted main-looper work, so idling is needed before the file or toast
        // can be checked.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps readcsv2 and picks a file of the documents folder holding these lines. */
    private void importCsv(Activity configure, FolderDocumentsProvider documents, String... lines) throws Exception {
        // Lines are joined with CRLF and the last line gets no line break.
        Files.write(new File(documents.folder, "import.csv").toPath(),
                String.join("\r\n", lines).getBytes(StandardCharsets.UTF_8));
        configure.findViewById(R.id.readcsv2).performClick();
        // Tapping readcsv2 asks for a single document through ACTION_GET_CONTENT.
        Intent picker = startedFor(configure, Intent.ACTION_GET_CONTENT);
        shadowOf(configure).receiveResult(picker, Activity.RESULT_OK,
                new Intent().setData(FolderDocumentsProvider.documentUri("import.csv")));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Today's export file, "dietkokubanYYYYMMDD". */
    private static File exportFile(FolderDocumentsProvider documents) {
        // The name is "dietkokuban" followed by today's year, two-digit month and two-digit day
        // with no separator.
        return new File(documents.folder, "dietkokuban" + ymd(SensorJobServiceTest.today(), "", true));
    }

    private static String exported(FolderDocumentsProvider documents) throws Exception {
        // The file must exist; when an export writes nothing, the tests below still read an empty
        // string from it.
        return new String(Files.readAllBytes(exportFile(documents).toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void placedWidgetOpensConfigureScreenWithDisclosure() {
        Activity activity = start();
        // Without a stored acceptance, startup launches Disclosure for a result, carrying the
        // widget id as "appWidgetId".
        Intent disclosure = startedFor(activity, Disclosure.class.getName());
        assertEquals(appWidgetId, disclosure.getIntExtra("appWidgetId", 0));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void noWidgetIdClosesAtOnce() {
        // Without EXTRA_APPWIDGET_ID the screen finishes during setup and launches nothing for a
        // result.
        Activity activity = Robolectric.buildActivity(DietKokubanConfigureActivity.class).setup().get();
        assertTrue(activity.isFinishing());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    @Test
    public void acceptedDisclosureIsStoredAndNotShownAgain() {
        Activity configure = start();
        answerDisclosure(configure, d -> d.findViewById(R.id.disclosureaccept).performClick());
        assertFalse(configure.isFinishing());
        assertEquals("accepted", context.getSharedPreferences(DietKokubanConfigureActivity.PREFS_NAME, 0)
                .getString(DietKokubanConfigureActivity.PREF_PREFIX_DISCLOSURE_KEY, null));
        // A second, fresh configure screen reads the stored acceptance and launches no Disclosure.
        assertNull(startedFor(start(), Disclosure.class.getName()));
    }

    @Test
    public void rejectBackAndUpCloseConfigureScreenCanceled() {
        // The three refusals are the reject button, finishing (as Back does), and the home-as-up
        // menu item.
        List<Consumer<Disclosure>> refusals = List.of(
                d -> d.findViewById(R.id.disclosurereject).performClick(),
                Disclosure::finish,
                d -> d.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        for (Consumer<Disclosure> refusal : refusals) {
            Activity configure = start();
            Disclosure disclosure = answerDisclosure(configure, refusal);
            assertTrue(disclosure.isFinishing());
            // Masks the action bar's options to check that the up arrow is enabled on Disclosure.
            assertEquals(ActionBar.DISPLAY_HOME_AS_UP,
                    disclosure.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP);
            assertTrue(configure.isFinishing());
            // Each refusal must leave the configure screen finishing with RESULT_CANCELED, which
            // cancels placing the widget.
            assertEquals(Activity.RESULT_CANCELED, shadowOf(configure).getResultCode());
        }
    }

    @Test
    public void listsShowHistoryNewestFirstAndAskForActivityRecognition() {
        long today = SensorJobServiceTest.today();
        DietKokubanWidgetTest.insert("weight", Long.toString(today - DAY), 653);
        // Weights are stored in tenths, so 660 is shown as "66.0kg"; the newest date is listed
        // first.
        DietKokubanWidgetTest.insert("weight", Long.toString(today), 660);
        DietKokubanWidgetTest.insert("step", Long.toString(today), 5200);
        Activity configure = startAccepted();

        assertEquals(List.of(ymd(today, "/", true) + " 66.0kg", ymd(today - DAY, "/", true) + " 65.3kg"),
                shownRows(configure, R.id.recyclerView1));
        assertEquals(List.of(ymd(today, "/", true) + " 5200歩"), shownRows(configure, R.id.recyclerView2));
        // Without a rationale flag the permission is requested directly at startup.
        assertArrayEquals(new String[]{Manifest.permission.ACTIVITY_RECOGNITION},
                shadowOf(configure).getLastRequestedPermission().requestedPermissions);
        // Battery optimizations are not ignored by default, so the powersave control is shown.
        assertEquals(View.VISIBLE, configure.findViewById(R.id.powersave).getVisibility());
    }

    @Test
    public void emptyTablesRationaleAndExemptionBranches() {
        // Forces both other branches: a rationale must be shown and the app is already exempt from
        // battery optimizations.
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACTIVITY_RECOGNITION, true);
        shadowOf((PowerManager) context.getSystemService(Context.POWER_SERVICE))
                .setIgnoringBatteryOptimizations(context.getPackageName(), true);
        Activity configure = startAccepted();
        // With no weight or step rows, neither list gets an adapter.
        assertNull(((RecyclerView) configure.findViewById(R.id.recyclerView1)).getAdapter());
        assertNull(((RecyclerView) configure.findViewById(R.id.recyclerView2)).getAdapter());
        assertEquals(View.GONE, configure.findViewById(R.id.powersave).getVisibility());

        // The rationale comes first; the request follows its OK.
        AlertDialog rationale = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertNull(shadowOf(configure).getLastRequestedPermission());
        rationale.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the OK handler's permission request run before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(shadowOf(configure).getLastRequestedPermission());
    }

    @Test
    public void okStartsStepServiceSchedulesJobDrawsWidgetAndReturnsItsId() {
        DietKokubanWidgetTest.insert("weight", Long.toString(SensorJobServiceTest.today()), 653);
        // OK is pressed on two separate screens; JobScheduler replaces a job scheduled again under
        // the same id, so exactly one job remains.
        startAccepted().findViewById(R.id.config2ok).performClick();
        Activity configure = startAccepted();
        configure.findViewById(R.id.config2ok).performClick();

        List<JobInfo> jobs = ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs();
        assertEquals(1, jobs.size());
        assertEquals(DietKokubanConfigureActivity.JOB_ID, jobs.get(0).getId());
        assertEquals(JobServiceManager.class.getName(), jobs.get(0).getService().getClassName());
        assertTrue(jobs.get(0).isPeriodic());

        // OK also starts SensorJobService.
        assertEquals(SensorJobService.class.getName(), shadowOf(RuntimeEnvironment.getApplication())
                .getNextStartedService().getComponent().getClassName());
        // The stored 653 is redrawn on the widget as 65.3, with the leading digit blank.
        DietKokubanWidgetTest.assertDigits(appWidgetId, new int[]{R.id.weight0, R.id.weight1,
                R.id.weight2, R.id.weight3}, -1, 6, 5, 3);
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        // The result must carry the widget id back, as a configure activity's result needs to.
        assertEquals(appWidgetId, shadowOf(configure).getResultIntent()
                .getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertTrue(configure.isFinishing());
    }

    @Test
    public void exportWritesSettingsWeightsAndStepsToDatedFile() throws Exception {
        long today = SensorJobServiceTest.today();
        // Height 160, target weight 600 and target step 4 form the settings line of the export.
        settings(160, 600, 4);
        DietKokubanWidgetTest.insert("weight", Long.toString(today - DAY), 653);
        DietKokubanWidgetTest.insert("weight", Long.toString(today), 660);
        DietKokubanWidgetTest.insert("step", Long.toString(today), 5200);
        FolderDocumentsProvider documents = documents();
        export(startAccepted());

        // Each weight row holds the seconds key, the stored tenths, an unpadded slash date and the
        // weight with one decimal; after the "stepcount,,," marker each step row repeats the count
        // in its last column.
        assertEquals("VERSION1.10,,,\r\n160,600,4,,\nDATE(SERIAL),WEIGHT*10,DATE,WEIGHT\r\n"
                + (today - DAY) + ",653," + ymd(today - DAY, "/", false) + ",65.3\r\n"
                + today + ",660," + ymd(today, "/", false) + ",66.0\r\n"
                + "stepcount,,,\r\n"
                + today + ",5200," + ymd(today, "/", false) + ",5200\r\n", exported(documents));
        // The toast names the saved file.
        assertEquals(exportFile(documents).getName() + "を保存しました。", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void exportBranches() throws Exception {
        FolderDocumentsProvider documents = documents();
        long today = SensorJobServiceTest.today();
        // No weight rows: nothing is written.
        settings(160, 600, 4);
        // Settings exist but there are no weight rows, so the file is left empty and no toast
        // shows.
        export(startAccepted());
        assertEquals("", exported(documents));
        assertNull(ShadowToast.getLatestToast());

        // No step row yet: the marker ends the file.
        DietKokubanWidgetTest.insert("weight", Long.toString(today), 660);
        // The file is deleted before each re-export so that earlier content cannot pass the next
        // assertion.
        exportFile(documents).delete();
        // The acceptance stored by startAccepted() above persists, so start() alone reaches the
        // main screen.
        export(start());
        assertTrue(exported(documents).endsWith(",66.0\r\nstepcount,,,\r\n"));
        assertEquals(exportFile(documents).getName() + "を保存しました。", ShadowToast.getTextOfLatestToast());

        // A setting missing: nothing is written.
        context.getContentResolver().delete(Uri.parse(PROVIDER + "setting"), "name=?", new String[]{"targetstep"});
        exportFile(documents).delete();
        // Reset so that the earlier success toast cannot count as a new one.
        ShadowToast.reset();
        export(start());
        assertEquals("", exported(documents));
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void importStoresSettingsWeightsAndStepsThenReloadsLists() throws Exception {
        long today = SensorJobServiceTest.today();
        FolderDocumentsProvider documents = documents();
        Activity configure = startAccepted();
        // The third column holds "x" and the stored rows still match, so import takes the key and
        // the tenths from the first two columns.
        String[] file = {"VERSION1.10,,,", "170,620,6,,", "DATE(SERIAL),WEIGHT*10,DATE,WEIGHT",
                (today - DAY) + ",653,x,65.3", today + ",660,x,66.0", "stepcount,,,",
                (today - DAY) + ",8000,x,8000", today + ",5000,x,5000"};
        importCsv(configure, documents, file);

        assertEquals(context.getString(R.string.readend), ShadowToast.getTextOfLatestToast());
        // The second line sets height 170, target weight 620 and target step 6; zoom keeps its
        // default of 1.
        assertEquals(List.of("currentheight=170", "targetstep=6", "targetweight=620", "zoom=1"),
                DietKokubanWidgetTest.rows("setting"));
        assertEquals(List.of((today - DAY) + "=653", today + "=660"), DietKokubanWidgetTest.rows("weight"));
        assertEquals(List.of((today - DAY) + "=8000", today + "=5000"), DietKokubanWidgetTest.rows("step"));
        // Both lists are reloaded after import, showing two rows each.
        assertEquals(2, shownRows(configure, R.id.recyclerView1).size());
        assertEquals(2, shownRows(configure, R.id.recyclerView2).size());
        // Today's row raises the carried steps by what the sensor had not counted.
        assertEquals(5000, DietKokubanConfigureActivity.loadShiftValuePref(context));
        // The carried date becomes today, matching the step row imported for today.
        assertEquals(today, DietKokubanConfigureActivity.loadValueDatePref(context));

        // A second import updates by date and adds no rows; today's count is already carried.
        importCsv(configure, documents, file);
        assertEquals(List.of((today - DAY) + "=8000", today + "=5000"), DietKokubanWidgetTest.rows("step"));
        assertEquals(List.of((today - DAY) + "=653", today + "=660"), DietKokubanWidgetTest.rows("weight"));
        assertEquals(5000, DietKokubanConfigureActivity.loadShiftValuePref(context));
    }

    @Test
    public void importFormatCheckAndVersion100Default() throws Exception {
        FolderDocumentsProvider documents = documents();
        Activity configure = startAccepted();
        // A VERSION2.00 header is rejected with the format-error toast: the settings stay at the
        // defaults and no weight is stored.
        importCsv(configure, documents, "VERSION2.00,,,", "170,620,6,,", "header", "100,653,x,65.3");
        assertEquals(context.getString(R.string.formaterror), ShadowToast.getTextOfLatestToast());
        assertEquals(List.of("currentheight=160", "targetstep=4", "targetweight=666", "zoom=1"),
                DietKokubanWidgetTest.rows("setting"));
        assertEquals(List.of(), DietKokubanWidgetTest.rows("weight"));

        // Target step is set to 9 first, so the next import shows what version 1.00 does to it.
        settings(160, 666, 9);
        // A VERSION1.00 file gives only height and target weight; target step ends at 4 rather
        // than the 9 set above.
        importCsv(configure, documents, "VERSION1.00,,,", "170,620", "header", "100,653,x,65.3");
        assertEquals(List.of("currentheight=170", "targetstep=4", "targetweight=620", "zoom=1"),
                DietKokubanWidgetTest.rows("setting"));
        assertEquals(List.of("100=653"), DietKokubanWidgetTest.rows("weight"));
    }
}
