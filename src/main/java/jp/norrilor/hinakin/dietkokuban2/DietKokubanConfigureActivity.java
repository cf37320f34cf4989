/*
 * Lets the user set up one home-screen widget instance and manage the weight and step records that
 * a content provider stores. onCreate reads the widget id, shows a Disclosure screen until the
 * user accepts it, asks for activity-recognition permission, and fills two lists from the
 * provider. The buttons export every record to a CSV file in a folder the user picks, import such
 * a file back, or finish setup. Finishing starts SensorJobService, schedules a periodic
 * JobServiceManager job and refreshes the widget. The static helpers read and write a shared
 * preferences file that the CSV import uses when it adjusts today's step count.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.provider.DocumentsContract;
import android.view.View;
import android.widget.Toast;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.documentfile.provider.DocumentFile;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;

/**
 * Extends ComponentActivity so that registerForActivityResult is available. The two CSV launchers
 * are registered as field initializers and the disclosure launcher in onCreate, so every
 * registration happens before the activity reaches STARTED, as that API requires.
 */
public class DietKokubanConfigureActivity extends ComponentActivity

        implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Holds a day as seconds since the epoch at local midnight; the CSV import stores today's
     * value here.
     */
    private static final String PREF_PREFIX_VALUEDATE_KEY = "valuedate";
    private static final String PREF_PREFIX_VALUE_KEY = "value";
    /**
     * Together with the value and shiftvalue keys, this gives the step offset diff that the CSV
     * import uses for today's row.
     */
    private static final String PREF_PREFIX_NEWVALUE_KEY = "newvalue";
    /**
     * Running correction added into that offset. The import raises it when a file holds a higher
     * step count for today than the app has.
     */
    private static final String PREF_PREFIX_SHIFTVALUE_KEY = "shiftvalue";
    /**
     * Public so other classes can check it. An absent entry reads as "reject", and only the
     * disclosure callback writes "accepted".
     */
    public static final String PREF_PREFIX_DISCLOSURE_KEY = "disclosure";

    /**
     * Name of the single SharedPreferences file that all the helpers below and the disclosure
     * check share.
     */
    public static final String PREFS_NAME = "jp.norrilor.hinakin.dietkokuban2";

    /**
     * Authority of the app's provider. Its three paths address a name/value settings table, a
     * weight table and a step table, and both record tables are keyed by the cdate column.
     */
    static final String PROVIDER_NAME = "jp.norrilor.hinakin.dietkokuban2.WeightProvider";
    static final String URL1 = "content://" + PROVIDER_NAME + "/setting";
    static final String URL2 = "content://" + PROVIDER_NAME + "/weight";
    static final String URL3 = "content://" + PROVIDER_NAME + "/step";
    static final Uri CONTENT_URI1 = Uri.parse(URL1);
    static final Uri CONTENT_URI2 = Uri.parse(URL2);
    static final Uri CONTENT_URI3 = Uri.parse(URL3);

    /**
     * cdate holds whole seconds since the epoch, which is why every reader multiplies it by 1000
     * before setTimeInMillis.
     */
    static final String COLOUMN_NAME = "name";
    static final String COLOUMN_VALUE = "parameter";
    static final String COLOUMN_DATE = "cdate";
    static final String COLOUMN_WEIGHT = "weight";
    static final String COLOUMN_STEP = "step";

    /**
     * Projection for the settings table, where each row pairs a setting name with one integer
     * parameter.
     */
    private static final String[] settingproj = new String[]{
            "_id",
            COLOUMN_NAME,
            COLOUMN_VALUE
    };

    private static final String[] weightproj = new String[]{
            "_id",
            COLOUMN_DATE,
            COLOUMN_WEIGHT
    };

    private static final String[] stepproj = new String[]{
            "_id",
            COLOUMN_DATE,
            COLOUMN_STEP
    };

    /**
     * Request code handed to requestPermissions for the activity-recognition prompt.
     */
    private final int REQUEST_CODE_ACTIVE_RECOGNITION_PERMISSION = 2;
    // JobServiceManager keeps 0-1000 for WorkManager, so the app's own job takes the next id.
    static final int JOB_ID = 1001;

    /**
     * Row lists for the two RecyclerViews; updateRecyclerView builds them anew on each call.
     */
    ArrayList<WeightList> i_weightlist;
    ArrayList<StepList> i_steplist;
    MyStepAdapter stepAdapter;
    MyWeightAdapter weightAdapter;
    /**
     * Stays INVALID_APPWIDGET_ID until onCreate reads the id from the launching intent. Every
     * result and widget update uses it.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // デフォルトの戻り値
        setResult(RESULT_CANCELED);

        // The application context outlives this activity; the disclosure callback and the list
        // loader below both use it.
        final Context context = getApplicationContext();
        // レイアウトファイルを指定
        setContentView(R.layout.config);
        // Find the widget id
        Intent intent = getIntent();
        // The widget host puts the id of the widget being placed into the extras of the launching
        // intent.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                    AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        // Without a valid id there is nothing to configure. Finishing here returns the
        // RESULT_CANCELED set above, so the host drops the widget.
        if (mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
            return;
        }

        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // Any stored value other than "reject" skips the disclosure screen, so it appears once
        // until the user accepts it.
        final String tp = sp.getString(PREF_PREFIX_DISCLOSURE_KEY, "reject");
        if(tp.equals("reject")) {
            // Treats only a RESULT_OK reply whose extras carry DISCLOSURE_ACTION = "ACCEPT" as
            // consent. Back navigation, missing data or any other action string finish the
            // activity, which still returns RESULT_CANCELED. The rest of onCreate runs while the
            // disclosure screen is open.
            ActivityResultLauncher<Intent> discolsureActivityLauncher = registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {
                            boolean accepted = false;
                            if(result.getResultCode() == RESULT_OK) {
                                Intent data = result.getData();
                                if(data != null) {
                                    Bundle extras = data.getExtras();
                                    if (extras != null) {
                                        String str = extras.getString(Disclosure.DISCLOSURE_ACTION, "REJECT");
                                        if (str.equals("ACCEPT")) {
                                            SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                                            SharedPreferences.Editor editor = sp.edit();
                                            editor.putString(PREF_PREFIX_DISCLOSURE_KEY, "accepted");
                                            editor.apply();
                                            accepted = true;
                                        }
                                    }
                                }
                            }
                            if(!accepted) finish();
                        }
                    });
            Intent disclosureActivityIntent =
                    new Intent(this, Disclosure.class);
            // Hands the widget id to the disclosure screen along with the request.
            disclosureActivityIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            discolsureActivityLauncher.launch(disclosureActivityIntent);
        }

        // recyclerView1 shows weights and recyclerView2 shows steps. updateRecyclerView looks both
        // views up again by id and attaches adapters to them.
        RecyclerView rcv1 = findViewById(R.id.recyclerView1);
        RecyclerView rcv2 = findViewById(R.id.recyclerView2);
        LinearLayoutManager llm1 = new LinearLayoutManager(this);
        LinearLayoutManager llm2 = new LinearLayoutManager(this);
        rcv1.setLayoutManager(llm1);
        rcv2.setLayoutManager(llm2);

        findViewById(R.id.writecsv2).setOnClickListener(mOnWriteCsvListener);
        findViewById(R.id.readcsv2).setOnClickListener(mOnLoadCsvListener);
        findViewById(R.id.config2ok).setOnClickListener(mOnOkListener);
        // ACTIVITY_RECOGNITION is a runtime permission only from API 29 (Q). On older releases the
        // condition short-circuits and the prompt never appears.
        if((Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) && (ContextCompat.checkSelfPermission(this,
                android.Manifest.permission.ACTIVITY_RECOGNITION)
                != PackageManager.PERMISSION_GRANTED)){
            // When the system asks for a rationale, the explanation dialog comes first and its OK
            // button sends the same request the else branch sends directly.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.ACTIVITY_RECOGNITION)) {
                new AlertDialog.Builder(this)
                        .setTitle(getString(R.string.activityrecognition))
                        .setMessage(getString(R.string.activityrequired))
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        ActivityCompat.requestPermissions(DietKokubanConfigureActivity.this,
                                                new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},
                                                REQUEST_CODE_ACTIVE_RECOGNITION_PERMISSION);
                                    }
                                }).create().show();

            } else {
                ActivityCompat.requestPermissions(this,
                        new String[]{android.Manifest.permission.ACTIVITY_RECOGNITION},
                        REQUEST_CODE_ACTIVE_RECOGNITION_PERMISSION);
            }
        }

        // Loads both tables right away, so the lists show stored data even while the permission
        // prompt or the disclosure screen is on top.
        updateRecyclerView(context);
        // The battery-optimization notice is shown only on API 31 (S) and later, and only while
        // the package is not exempt. In every other case it is hidden.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            String packageName = context.getPackageName();
            PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            if(!pm.isIgnoringBatteryOptimizations(packageName)) {
                findViewById(R.id.powersave).setVisibility(View.VISIBLE);
            } else {
                findViewById(R.id.powersave).setVisibility(View.GONE);
            }
        } else {
            findViewById(R.id.powersave).setVisibility(View.GONE);
        }
    }

    /**
     * Fills both lists newest first. Each table takes two passes: one finds the minimum and
     * maximum and the next builds the rows with a 0–100 bar value, (x − min) × 100 / (max − min).
     * For weights 600, 650 and 700 the bars are 0, 50 and 100. Each table has its own try block,
     * so a failure in one still lets the other load.
     */
    private void updateRecyclerView(Context context) {
        Cursor cr;
        RecyclerView rcv1 = findViewById(R.id.recyclerView1);
        RecyclerView rcv2 = findViewById(R.id.recyclerView2);

        i_weightlist = new ArrayList<WeightList>();
        i_steplist = new ArrayList<StepList>();

        try {
            cr = context.getContentResolver().query(CONTENT_URI2, weightproj, null, null, COLOUMN_DATE+" DESC");
            if (cr != null) {
                if (cr.getCount() > 0) {
                    int minweight = 1999;
                    int maxweight = 0;
                    cr.moveToFirst();
                    // First pass only finds the range. The cursor is then rewound so the second
                    // pass can scale every row against the final min and max.
                    do {
                        int wd = cr.getInt(cr.getColumnIndex(COLOUMN_WEIGHT));
                        if (maxweight < wd) maxweight = wd;
                        if (minweight > wd) minweight = wd;
                    } while (cr.moveToNext());
                    // Keeps the divisor at least 1. A single weight of 655 gives min 655 and max
                    // 656, so its bar is 0 rather than a division by zero.
                    if (maxweight == minweight) maxweight++;
                    cr.moveToFirst();
                    do {
                        int wd = cr.getInt(cr.getColumnIndex(COLOUMN_WEIGHT));
                        int dt = cr.getInt(cr.getColumnIndex(COLOUMN_DATE));
                        Calendar calendar = Calendar.getInstance();
                        // The cast to long comes before the multiplication. A seconds value near
                        // 1.7e9 times 1000 would overflow int.
                        calendar.setTimeInMillis((long) dt * 1000L);
                        // Calendar.MONTH is zero-based, hence the +1. The padding test uses the
                        // shown month, so month index 2 becomes "03", and a day of 7 becomes "07".
                        String MON = ((calendar.get(Calendar.MONTH) + 1 < 10) ? "0" : "");
                        String DAY = ((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" : "");
                        String DT = Integer.toString(calendar.get(Calendar.YEAR))+"/";
                        DT += MON + Integer.toString(calendar.get(Calendar.MONTH)+1) + "/";
                        DT += DAY + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                        // Weight is stored in tenths of a kilogram: 655 gives 65 and 5, shown as
                        // "65.5kg".
                        String W = Integer.toString(wd / 10) + "." + Integer.toString(wd % 10) + "kg";
                        i_weightlist.add(new WeightList(DT, W, (wd - minweight)*100/(maxweight-minweight)));
                    } while (cr.moveToNext());
                }
                if (i_weightlist.size() > 0) {
                    weightAdapter = new MyWeightAdapter(i_weightlist, this, mAppWidgetId);
                    rcv1.setAdapter(weightAdapter);
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    // The loader runs again after every CSV import. The count check stops a second
                    // divider from being stacked on the same list.
                    if (rcv1.getItemDecorationCount() == 0) rcv1.addItemDecoration(itemDecoration);
                }
                cr.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.noweightdata, Toast.LENGTH_SHORT).show();
        }

        try {
            cr = context.getContentResolver().query(CONTENT_URI3, stepproj, null, null, COLOUMN_DATE+" DESC");
            if (cr != null) {
                if (cr.getCount() > 0) {
                    // Same two-pass scaling as for weights, but the raw step count is shown with
                    // the localized steps suffix.
                    int minstep = 999999;
                    int maxstep = 0;
                    cr.moveToFirst();
                    do {
                        int wd = cr.getInt(cr.getColumnIndex(COLOUMN_STEP));
                        if (maxstep < wd) maxstep = wd;
                        if (minstep > wd) minstep = wd;
                    } while (cr.moveToNext());
                    // Keeps the divisor nonzero when every step row holds the same count.
                    if (maxstep == minstep) maxstep++;
                    cr.moveToFirst();
                    do {
                        int wd = cr.getInt(cr.getColumnIndex(COLOUMN_STEP));
                        int dt = cr.getInt(cr.getColumnIndex(COLOUMN_DATE));
                        Calendar calendar = Calendar.getInstance();
                        calendar.setTimeInMillis((long) dt * 1000L);
                        String MON = ((calendar.get(Calendar.MONTH) + 1 < 10) ? "0" : "");
                        String DAY = ((calendar.get(Calendar.DAY_OF_MONTH) < 10) ? "0" : "");
                        String DT = Integer.toString(calendar.get(Calendar.YEAR))+"/";
                        DT += MON + Integer.toString(calendar.get(Calendar.MONTH)+1) + "/";
                        DT += DAY + Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));
                        String W = Integer.toString(wd);
                        W += this.getString(R.string.steps);
                        i_steplist.add(new StepList(DT, W, (wd - minstep)*100/(maxstep-minstep)));
                    } while (cr.moveToNext());
                }
                if (i_steplist.size() > 0) {
                    stepAdapter = new MyStepAdapter(i_steplist, this, mAppWidgetId);
                    rcv2.setAdapter(stepAdapter);
                    DividerItemDecoration itemDecoration = new DividerItemDecoration(this, DividerItemDecoration.VERTICAL);
                    if (rcv2.getItemDecorationCount() == 0) rcv2.addItemDecoration(itemDecoration);
                }
                cr.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.nostepdata, Toast.LENGTH_SHORT).show();
        }
    }

    private final ActivityResultLauncher<Intent> loadcsvActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {

                            final Context context = DietKokubanConfigureActivity.this;
                            BufferedReader buffRead = null;
                            ContentValues values = new ContentValues();
                            Cursor cr1, cr2, cr3;
                            Intent data = result.getData();
                            // Offset compared with today's imported step count. With the defaults
                            // (newvalue −1, value −1, shift 0) it is 0. With newvalue 5000, value
                            // 1000 and shift 200 it is 4200.
                            int diff = loadNewValuePref(context) - loadValuePref(context) + loadShiftValuePref(context);
                            Calendar calxt = Calendar.getInstance();
                            int yr = calxt.get(Calendar.YEAR);
                            int mo = calxt.get(Calendar.MONTH);
                            int dy = calxt.get(Calendar.DAY_OF_MONTH);
                            // Today's local midnight. set() leaves the milliseconds field as it
                            // was, but the integer division by 1000 drops it, so currentDate
                            // equals the stored cdate of today's row.
                            calxt.set(yr, mo, dy, 0, 0, 0);
                            long currentDate = calxt.getTimeInMillis() / 1000L;

                            // A cancelled picker changes nothing, and the lists are not reloaded.
                            if (result.getResultCode() != RESULT_OK) {
                                return;
                            }

                            // These three queries only probe that all provider tables answer. They
                            // are closed at once, and if any is null the import stops before the
                            // file is opened.
                            cr2 = context.getContentResolver().query(CONTENT_URI2, weightproj, null, null, COLOUMN_DATE);
                            cr1 = context.getContentResolver().query(CONTENT_URI1, settingproj, null, null, COLOUMN_NAME);
                            cr3 = context.getContentResolver().query(CONTENT_URI3, stepproj, null, null, COLOUMN_DATE);
                            if ((cr2 == null) || (cr1 == null) || (cr3 == null)) {
                                Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                                if (cr2 != null) cr2.close();
                                if (cr1 != null) cr1.close();
                                if (cr3 != null) cr3.close();
                                return;
                            }
                            cr2.close();
                            cr1.close();
                            cr3.close();

                            try {
                                if (data != null) {
                                    // When no Intent came back, buffRead stays null. The loop is
                                    // skipped and the "read end" toast still appears.
                                    buffRead = new BufferedReader(new InputStreamReader(getContentResolver().openInputStream(data.getData())));
                                }
                                if (buffRead != null) {
                                    String object;
                                    int ln = 0;
                                    boolean blank_detected = false;
                                    while ((object = buffRead.readLine()) != null) {
                                        // A limit of 0 drops trailing empty fields.
                                        // "VERSION1.10,,," splits to one element and
                                        // "stepcount,,," splits to just "stepcount", while a data
                                        // row keeps its two leading numbers.
                                        String[] splitted = object.split(",", 0);
                                        if (ln == 0) {
                                            // A wrong tag stops the import before anything is
                                            // written, and the callback returns without reloading
                                            // the lists.
                                            if (!("VERSION1.00".equals(splitted[0])) && !("VERSION1.10".equals(splitted[0]))) {
                                                Toast.makeText(context, R.string.formaterror, Toast.LENGTH_SHORT).show();
                                                buffRead.close();
                                                return;
                                            }
                                        } else if ((ln == 1) && (splitted.length >= 2)) {
                                            int currenth = Integer.parseInt(splitted[0]);
                                            int targetw = Integer.parseInt(splitted[1]);
                                            // A line with only height and target weight stores 4
                                            // as the target step.
                                            int targets = 4;
                                            if(splitted.length >= 3) {
                                                targets = Integer.parseInt(splitted[2]);
                                            }
                                            // One ContentValues is reused for all three settings.
                                            // Each put overwrites name and parameter, and clear()
                                            // afterwards keeps those keys out of the record
                                            // inserts.
                                            String[] selarg1 = new String[]{"currentheight"};
                                            cr1 = context.getContentResolver().query(CONTENT_URI1, settingproj, COLOUMN_NAME + "=?", selarg1, null);
                                            values.put(COLOUMN_NAME, "currentheight");
                                            values.put(COLOUMN_VALUE, currenth);
                                            if(cr1.getCount() == 0) {
                                                context.getContentResolver().insert(CONTENT_URI1, values);
                                            } else {
                                                context.getContentResolver().update(CONTENT_URI1, values, COLOUMN_NAME + "=?", selarg1);
                                            }
                                            cr1.close();
                                            String[] selarg2 = new String[]{"targetweight"};
                                            cr1 = context.getContentResolver().query(CONTENT_URI1, settingproj, COLOUMN_NAME + "=?", selarg2, null);
                                            values.put(COLOUMN_NAME, "targetweight");
                                            values.put(COLOUMN_VALUE, targetw);
                                            if(cr1.getCount() == 0) {
                                                context.getContentResolver().insert(CONTENT_URI1, values);
                                            } else {
                                                context.getContentResolver().update(CONTENT_URI1, values, COLOUMN_NAME + "=?", selarg2);
                                            }
                                            cr1.close();
                                            String[] selarg4 = new String[]{"targetstep"};
                                            cr1 = context.getContentResolver().query(CONTENT_URI1, settingproj, COLOUMN_NAME + "=?", selarg4, null);
                                            values.put(COLOUMN_NAME, "targetstep");
                                            values.put(COLOUMN_VALUE, targets);
                                            if(cr1.getCount() == 0) {
                                                context.getContentResolver().insert(CONTENT_URI1, values);
                                            } else {
                                                context.getContentResolver().update(CONTENT_URI1, values, COLOUMN_NAME + "=?", selarg4);
                                            }
                                            cr1.close();
                                            values.clear();
                                        } else if ((ln >= 3) && (splitted.length >= 2) && !"stepcount".equals(splitted[0]) && !blank_detected) {
                                                int dt = Integer.parseInt(splitted[0]);
                                                int wd = Integer.parseInt(splitted[1]);
                                                String[] selarg = new String[]{Integer.toString(dt)};
                                                cr2 = context.getContentResolver().query(CONTENT_URI2, weightproj, COLOUMN_DATE + "=?", selarg, null);
                                                values.put(COLOUMN_DATE, dt);
                                                values.put(COLOUMN_WEIGHT, wd);
                                                if (cr2.getCount() == 0) {
                                                    context.getContentResolver().insert(CONTENT_URI2, values);
                                                } else {
                                                    context.getContentResolver().update(CONTENT_URI2, values, COLOUMN_DATE + "=?", selarg);
                                                }
                                                cr2.close();
                                        } else if ("stepcount".equals(splitted[0])) {
                                            blank_detected = true;
                                            values.clear();
                                        } else if ((ln >= 3) && (splitted.length >= 2)) {
                                            int dt = Integer.parseInt(splitted[0]);
                                            int wd = Integer.parseInt(splitted[1]);
                                            String[] selarg = new String[]{Integer.toString(dt)};
                                            cr3 = context.getContentResolver().query(CONTENT_URI3, stepproj, COLOUMN_DATE + "=?", selarg, null);
                                            values.put(COLOUMN_DATE, dt);
                                            values.put(COLOUMN_STEP, wd);
                                            if (cr3.getCount() == 0) {
                                                context.getContentResolver().insert(CONTENT_URI3, values);
                                                if(currentDate == dt) {
                                                    if(wd > diff) {
                                                        // Raises the shift by the excess. With diff 4200 and
                                                        // shift 200, an imported 5000 stores 5000 − 4200 +
                                                        // 200 = 1000, and with unchanged newvalue and value
                                                        // the offset then works out to 5000 − 1000 + 1000 =
                                                        // 5000, the imported count.
                                                        saveShiftValuePref(context, (wd-diff + loadShiftValuePref(context)));
                                                    }
                                                    saveValueDatePref(context, (int)currentDate);
                                                }
                                            } else {
                                                if(currentDate == dt) {
                                                    if(wd > diff) {
                                                        context.getContentResolver().update(CONTENT_URI3, values, COLOUMN_DATE + "=?", selarg);
                                                        saveShiftValuePref(context, (wd-diff + loadShiftValuePref(context)));
                                                    }
                                                    saveValueDatePref(context, (int)currentDate);
                                                } else {
                                                    context.getContentResolver().update(CONTENT_URI3, values, COLOUMN_DATE + "=?", selarg);
                                                }
                                            }
                                            cr3.close();
                                        }
                                        ln += 1;
                                    }
                                    buffRead.close();
                                }
                                Toast.makeText(context, R.string.readend, Toast.LENGTH_SHORT).show();
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.readerror, Toast.LENGTH_SHORT).show();
                                try {
                                    if (buffRead != null) buffRead.close();
                                } catch (IOException ignored) {
                                }
                            }
                            // Reloads both lists after a finished or failed read, so any rows
                            // written before an error show up.
                            updateRecyclerView(context);
                        }
                    });

    /**
     * Exports to a new file in the folder tree the user picked. Rows are written only when there
     * is at least one weight row and all three settings exist. Otherwise the newly created file
     * gets no content and no toast appears.
     */
    private final ActivityResultLauncher<Intent> writecsvActivityResultLauncher =
            registerForActivityResult(
                    new ActivityResultContracts.StartActivityForResult(),
                    new ActivityResultCallback<ActivityResult>() {
                        @Override
                        public void onActivityResult(ActivityResult result) {

                            final Context context = DietKokubanConfigureActivity.this;
                            final Uri dURL = CONTENT_URI1;

                            Cursor cr1 = null, cr2 = null, cr3 = null, cr4 = null, cr5 = null;
                            OutputStream ostream = null;
                            DocumentFile dfile = null;
                            Intent data = result.getData();
                            if (result.getResultCode() != RESULT_OK) {
                                return;
                            }
                            if (data != null) {
                                dfile = DocumentFile.fromTreeUri(context, data.getData());
                            }
                            if (dfile == null) return;

                            Calendar cal = Calendar.getInstance();
                            // The locale only affects how the yyyyMMdd digits are formatted.
                            // createFile may change the display name, for example by adding an
                            // extension for the MIME type.
                            String DATE = "dietkokuban" + new SimpleDateFormat("yyyyMMdd", Locale.JAPAN).format(cal.getTimeInMillis());

                            try {
                                dfile = dfile.createFile("text/plain", DATE);
                                if(dfile == null) {
                                    return;
                                }

                                ostream = getContentResolver().openOutputStream(dfile.getUri());

                                cr2 = context.getContentResolver().query(CONTENT_URI2, weightproj, null, null, COLOUMN_DATE);
                                cr3 = context.getContentResolver().query(CONTENT_URI3, stepproj, null, null, COLOUMN_DATE);
                                String[] selarg = new String[]{"currentheight"};
                                cr1 = context.getContentResolver().query(dURL, settingproj, COLOUMN_NAME + "=?", selarg, null);
                                String[] selargtw = new String[]{"targetweight"};
                                cr4 = context.getContentResolver().query(dURL, settingproj, COLOUMN_NAME + "=?", selargtw, null);
                                String[] selargts = new String[]{"targetstep"};
                                cr5 = context.getContentResolver().query(dURL, settingproj, COLOUMN_NAME + "=?", selargts, null);

                                // Returning here still runs the finally block, which closes
                                // whichever cursors and stream were opened.
                                if (((cr2 == null) || (cr1 == null) || (cr3 == null) || (cr4 == null) || (cr5 == null))) {
                                    Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                                    return;
                                }

                                int dt;
                                String RECORD;
                                if ((cr2.getCount() > 0) && (cr1.getCount() > 0) && (cr4.getCount() > 0) && (cr5.getCount() > 0)) {
                                    cr2.moveToFirst();
                                    cr1.moveToFirst();
                                    int currenth = cr1.getInt(cr1.getColumnIndex(COLOUMN_VALUE));
                                    cr4.moveToFirst();
                                    int targetw = cr4.getInt(cr4.getColumnIndex(COLOUMN_VALUE));
                                    cr5.moveToFirst();
                                    int targets = cr5.getInt(cr5.getColumnIndex(COLOUMN_VALUE));
                                    ostream.write("VERSION1.10,,,\r\n".getBytes());
                                    ostream.write(Integer.toString(currenth).getBytes());
                                    ostream.write(",".getBytes());
                                    ostream.write(Integer.toString(targetw).getBytes());
                                    ostream.write(",".getBytes());
                                    ostream.write(Integer.toString(targets).getBytes());
                                    ostream.write(",,\n".getBytes());
                                    ostream.write("DATE(SERIAL),WEIGHT*10,DATE,WEIGHT\r\n".getBytes());
                                    // Safe as do-while because the weight count is known to be
                                    // positive and moveToFirst ran above.
                                    do {
                                        int wd = cr2.getInt(cr2.getColumnIndex(COLOUMN_WEIGHT));
                                        dt = cr2.getInt(cr2.getColumnIndex(COLOUMN_DATE));
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis((long) dt * 1000L);
                                        RECORD = Integer.toString(calendar.get(Calendar.YEAR)) + "/";
                                        RECORD += Integer.toString(calendar.get(Calendar.MONTH) + 1) + "/";
                                        // Month and day are written without zero padding here,
                                        // unlike in the on-screen list. The loader ignores this
                                        // column.
                                        RECORD += Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

                                        ostream.write(Integer.toString(dt).getBytes());
                                        ostream.write(",".getBytes());
                                        // The raw tenths value goes in column 2, which the loader
                                        // reads back. Column 4 adds the decimal form for people
                                        // reading the file: 655 is written as "65.5".
                                        ostream.write(Integer.toString(wd).getBytes());
                                        ostream.write(",".getBytes());
                                        ostream.write(RECORD.getBytes());
                                        ostream.write(",".getBytes());
                                        ostream.write((Integer.toString(wd / 10) + "." + Integer.toString(wd % 10)).getBytes());
                                        ostream.write("\r\n".getBytes());
                                    } while (cr2.moveToNext());
                                    // The loader watches for this marker and switches from weight
                                    // rows to step rows when it sees it.
                                    ostream.write("stepcount,,,\r\n".getBytes());
                                    // With no step row yet the marker ends the file.
                                    if (cr3.moveToFirst()) do {
                                        int wd = cr3.getInt(cr3.getColumnIndex(COLOUMN_STEP));
                                        dt = cr3.getInt(cr3.getColumnIndex(COLOUMN_DATE));
                                        Calendar calendar = Calendar.getInstance();
                                        calendar.setTimeInMillis((long) dt * 1000L);
                                        RECORD = Integer.toString(calendar.get(Calendar.YEAR)) + "/";
                                        RECORD += Integer.toString(calendar.get(Calendar.MONTH) + 1) + "/";
                                        RECORD += Integer.toString(calendar.get(Calendar.DAY_OF_MONTH));

                                        ostream.write(Integer.toString(dt).getBytes());
                                        ostream.write(",".getBytes());
                                        ostream.write(Integer.toString(wd).getBytes());
                                        ostream.write(",".getBytes());
                                        ostream.write(RECORD.getBytes());
                                        ostream.write(",".getBytes());
                                        // The step count appears twice, so columns 2 and 4 line up
                                        // with the weight rows.
                                        ostream.write(Integer.toString(wd).getBytes());
                                        ostream.write("\r\n".getBytes());
                                    } while (cr3.moveToNext());
                                    // Closes the stream before showing a toast with the created
                                    // file's name. The close in finally then runs a second time
                                    // with its IOException ignored.
                                    ostream.close();
                                    Toast.makeText(context, dfile.getName() + "を保存しました。", Toast.LENGTH_SHORT).show();
                                }
                            } catch (Exception e) {
                                Toast.makeText(context, R.string.writeerror, Toast.LENGTH_SHORT).show();
                            } finally {
                                if (cr2 != null) cr2.close();
                                if (cr4 != null) cr4.close();
                                if (cr5 != null) cr5.close();
                                if (cr1 != null) cr1.close();
                                if (cr3 != null) cr3.close();
                                try {
                                    if (ostream != null) ostream.close();
                                } catch (IOException ignored) {
                                }
                            }
                        }
                    });

    /**
     * Opens the folder picker. On API 26 (O) and later, EXTRA_INITIAL_URI points it at Documents
     * on primary external storage, and older releases start where the picker chooses. The chosen
     * tree is handled by writecsvActivityResultLauncher.
     */
    View.OnClickListener mOnWriteCsvListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOCUMENTS));
            }
            writecsvActivityResultLauncher.launch(intent);
        }
    };

    /**
     * Lets the user pick any text document, starting in the same Documents folder on API 26 and
     * later. The result goes to loadcsvActivityResultLauncher.
     */
    View.OnClickListener mOnLoadCsvListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            intent.setType("text/*");
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent.putExtra(DocumentsContract.EXTRA_INITIAL_URI, DocumentsContract.buildDocumentUri(
                        "com.android.externalstorage.documents", "primary:" + Environment.DIRECTORY_DOCUMENTS));
            }
            loadcsvActivityResultLauncher.launch(intent);
        }
    };

    /**
     * Returns true when no running service entry carries SensorJobService's class name. On API 26
     * and later getRunningServices still lists the caller's own services, which is all this check
     * needs.
     */
    private boolean isntMyServiceRunning(){
        ActivityManager manager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        for(ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)){
            if(SensorJobService.class.getName().equals(service.service.getClassName())){
                return false;
            }
        }
        return true;
    }

    /**
     * Finishes setup. It starts the sensor service unless it already runs, schedules the periodic
     * job, redraws this widget, and returns RESULT_OK with the widget id, which the host needs to
     * place the widget. finishAndRemoveTask also removes the task from the recents list.
     */
    View.OnClickListener mOnOkListener = new View.OnClickListener() {
        public void onClick(View v) {
            final Context context = getApplicationContext();
            if (isntMyServiceRunning()) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    // From API 26 a service started from the background must be started with
                    // startForegroundService. That service then has to call startForeground soon
                    // after it starts.
                    context.startForegroundService(new Intent(context, SensorJobService.class));
                } else {
                    context.startService(new Intent(context, SensorJobService.class));
                }
            }
            // The system runs JobServiceManager every 15 minutes, the shortest period, to start the
            // sensor service again once it has been stopped. The same id replaces an earlier job.
            JobScheduler jobScheduler = (JobScheduler) context.getSystemService(JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(new JobInfo.Builder(JOB_ID, new ComponentName(context, JobServiceManager.class))
                    .setPeriodic(15 * 60 * 1000).build());
            AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(context);
            DietKokubanWidget.updateAppWidget(context, appWidgetManager, mAppWidgetId);
            Intent resultValue = new Intent();
            resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, mAppWidgetId);
            setResult(RESULT_OK, resultValue);
            finishAndRemoveTask();
        }
    };

    /**
     * Only calls the superclass. The lists are loaded in onCreate and after each import, not on
     * every resume.
     */
    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * All helpers open the same preferences file. apply() writes in the background, but a load
     * right after a save in the same process already sees the new value.
     */
    static void saveValueDatePref(Context context, int valuedate) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_PREFIX_VALUEDATE_KEY, valuedate);
        editor.apply();
    }

    /**
     * Returns 0 when no date has been stored.
     */
    static int loadValueDatePref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_VALUEDATE_KEY, 0);
    }

    static void saveValuePref(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_PREFIX_VALUE_KEY, value);
        editor.apply();
    }

    /**
     * Returns −1 when unset. With newvalue also unset the two cancel out in the import's diff.
     */
    static int loadValuePref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_VALUE_KEY, -1);
    }

    static void saveNewValuePref(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_PREFIX_NEWVALUE_KEY, value);
        editor.apply();
    }

    /**
     * Returns −1 when unset, matching the default of loadValuePref.
     */
    static int loadNewValuePref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_NEWVALUE_KEY, -1);
    }

    static void saveShiftValuePref(Context context, int value) {
        SharedPreferences sp = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt(PREF_PREFIX_SHIFTVALUE_KEY, value);
        editor.apply();
    }

    /**
     * Returns 0 when unset, so a fresh install adds nothing to the import's offset.
     */
    static int loadShiftValuePref(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        return prefs.getInt(PREF_PREFIX_SHIFTVALUE_KEY, 0);
    }
}
