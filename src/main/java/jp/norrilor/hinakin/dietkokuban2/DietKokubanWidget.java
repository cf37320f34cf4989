/*
 * Runs a home-screen widget that shows the newest weight, its change from the previous reading, a
 * BMI, today's step count with a goal mark, the date and weekday, and a 135×100 graph of step bars
 * under a weight line. All data comes through one content provider with setting rows keyed by name
 * and weight and step rows keyed by cdate. onUpdate calls updateAppWidget for each widget id, and
 * onReceive handles tap actions broadcast back to this class as well as result intents that write
 * settings or a weight. Each rendering path first loads the settings it needs into static fields,
 * because updateWeight, updateStepCount and drawGraph read those statics. So getPlusminusfromSQL
 * must run before updateWeight, and zoom and tweight must be loaded before drawGraph.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.ActivityManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.widget.RemoteViews;
import android.widget.Toast;

import java.util.Calendar;

/**
 * Implementation of App Widget functionality.
 */
public class DietKokubanWidget extends AppWidgetProvider {

    // 縦の幅の最大値（これ以上は通常使わないはず）
    private static final int HEIGHTMAX = 249;
    // 体重の最大値（これ以上は通常使わないはず）
    private static final int WEIGHTMAX = 1999;
    // 歩数の最大値/1000（これ以上は通常使わないはず）
    private static final int STEPMAX = 29;
    // 縦の幅
    private static int height;
    // 目標体重
    private static int tweight;
    // 目標歩数/1000
    private static int tstep;
    // その日の体重の増減値
    private static int plusminus;
    // その日の体重（最後の測定日のもの）
    private static int weight;
    // 期間指定
    private static final int ZOOMMIN = 1;
    /**
     * Zoom levels run from ZOOMMIN to ZOOMMAX. drawGraph maps each level to a pixel spacing and a
     * thinning count, and a lower level plots fewer readings spaced further apart.
     */
    private static final int ZOOMMAX = 7;
    /**
     * Holds the level last read from the setting table. Each rendering path reloads it before
     * drawGraph, which reads it to choose spacing, thinning and stroke width.
     */
    private static int zoom;
    // セットしたcanvas画像のサイズ
    private static final int CANVASHEIGHT = 100;
    /**
     * The graph bitmap is created at this size. drawGraph's fixed x positions (bars from 117 in
     * steps of 18, weight points from CANVASWIDTH - 5) and its vertical scale of CANVASHEIGHT - 10
     * pixels are laid out for it.
     */
    private static final int CANVASWIDTH = 135;

    // Activity からのコールバックを受け取るための intent action
    private static final String CLICKED_WEIGHT1 = "Click_Weight1";
    /**
     * Authority of the provider. The three URIs below address its setting rows, which are matched
     * by name, and its weight and step rows, which carry a cdate.
     */
    static final String PROVIDER_NAME =
            "jp.norrilor.hinakin.dietkokuban2.WeightProvider";
    static final String URL1 = "content://" + PROVIDER_NAME + "/setting";
    static final Uri CONTENT_URI1 = Uri.parse(URL1);
    static final String URL2 = "content://" + PROVIDER_NAME + "/weight";
    static final Uri CONTENT_URI2 = Uri.parse(URL2);
    static final String URL3 = "content://" + PROVIDER_NAME + "/step";
    static final Uri CONTENT_URI3 = Uri.parse(URL3);

    /**
     * These only select a branch in getCurrentSettingfromSQL; rows are found by name, not by these
     * numbers.
     */
    private static final int IDHEIGHT = 1;
    private static final int IDTARGET = 3;
    private static final int IDSTEPTARGET = 5;
    private static final int IDZOOM = 4;

    /**
     * The EXTRA_ strings serve twice. onReceive compares the intent action with EXTRA_WEIGHT1 or
     * EXTRA_SETTING1 to recognise a returned result, and the same strings are also the extra keys
     * that carry the values.
     */
    private static final String EXTRA_WEIGHT1 = "jp.norrilor.hinakin.dietkokuban2.EXTRA_WEIGHT1";
    private static final String EXTRA_DATE1 = "jp.norrilor.hinakin.dietkokuban2.EXTRA_DATE1";
    private static final String EXTRA_SETTING1 = "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING1";
    private static final String EXTRA_SETTING2 = "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING2";
    private static final String EXTRA_SETTING3 = "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING3";
    /**
     * The CLICKED_ actions tag the broadcasts sent when a widget view is tapped, so onReceive can
     * tell which target was pressed.
     */
    private static final String CLICKED_SETTING1 = "Click_Setting";
    private static final String CLICKED_ZOOMUP = "Click_Zoomup";
    private static final String CLICKED_ZOOMDOWN = "Click_Zoomdown";
    private static final String CLICKED_NITYOKU = "Click_Nityoku";
    private static final String CLICKED_GRAPH = "Click_Graph";

    // 対象となる3つのテーブルのカラム名
    private static final String[] settingproj = {
            "_id",
            "name",
            "parameter"
    };
    private static final String[] weightproj = {
            "_id",
            "cdate",
            "weight"
    };
    private static final String[] stepproj = {
            "_id",
            "cdate",
            "step"
    };

    // Widgetを更新するメソッド appWidgetId はWidgetのID
    static void updateAppWidget(Context context, AppWidgetManager appWidgetManager,
                                int appWidgetId) {

        // センサーサービスの動作状況をチェック、停止中の場合は起動：アプリを開放後、システムに停止された
        // 場合に備えて、ウィジェットのリフレッシュ・ボタンが押されたときにもセンサーサービス起動チェックを行う
        if (isntMyServiceRunning(context)) {
            // Each branch starts the same SensorJobService. The branches differ only in which
            // start call the running Android version accepts and in the extra battery-optimization
            // condition on Android 12 and later.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
                String packageName = context.getPackageName();
                PowerManager pwm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                // バッテリー最適化除外が許可されている場合のみ起動する
                if (pwm.isIgnoringBatteryOptimizations(packageName)) {
                    Intent serviceIntent = new Intent(context, SensorJobService.class);
                    context.startForegroundService(serviceIntent);
                }
            } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Intent serviceIntent = new Intent(context, SensorJobService.class);
                context.startForegroundService(serviceIntent);  //フォアグランドで実行
            } else {
                Intent serviceIntent = new Intent(context, SensorJobService.class);
                context.startService(serviceIntent);
            }
        }

        // 現在表示中の身長、目標体重をセット
        height = getCurrentSettingfromSQL(context, IDHEIGHT);
        // These four reads set static fields that later steps use: height for the BMI in
        // updateWeight, tstep for the goal mark in updateStepCount, and zoom and tweight for the
        // graph. A setting whose read throws arrives as -1, and an unreadable table gives 0.
        tweight = getCurrentSettingfromSQL(context, IDTARGET);
        tstep = getCurrentSettingfromSQL(context, IDSTEPTARGET);
        zoom = getCurrentSettingfromSQL(context, IDZOOM);

        // Construct the RemoteViews object
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);

        // SQLから最新の体重を取得、セットする
        // その日の体重の増減値
        plusminus = getPlusminusfromSQL(context);
        // getPlusminusfromSQL, called on the line above, also stores the newest reading in the
        // static weight that updateWeight renders, so it has to run first.
        updateWeight(views);

        // SQLから最新の歩数を取得、セットする（現在の時刻までセットする）
        updateStepCount(context, views);

        // グラフを描画する
        Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawGraph(canvas, context);
        views.setImageViewBitmap(R.id.canvas, bitmap);

        // Weight1クリック時に動作する設定
        Intent intentw1 = new Intent(context, DietKokubanWidget.class);
        // ブロードキャストを識別するために使用するアクション指定
        intentw1.setAction(CLICKED_WEIGHT1);
        // onReceiveで受けるintentを設定
        PendingIntent pendingIntent1 = PendingIntent.getBroadcast(context, 0,
                intentw1, PendingIntent.FLAG_IMMUTABLE);
        // weight1が押下された際に動作させるインテントを設定
        views.setOnClickPendingIntent(R.id.weight1, pendingIntent1);
        // 同じものを横並びのweightクリックにも設定する
        views.setOnClickPendingIntent(R.id.weight2, pendingIntent1);
        views.setOnClickPendingIntent(R.id.weightp, pendingIntent1);
        views.setOnClickPendingIntent(R.id.weight3, pendingIntent1);
        views.setOnClickPendingIntent(R.id.kg, pendingIntent1);

        // keshiクリック時に動作する設定（設定アクティビティを表示させる）
        Intent intentw2 = new Intent(context, DietKokubanWidget.class);
        intentw2.setAction(CLICKED_SETTING1);
        // The click targets share request code 0, so only the distinct actions keep these
        // PendingIntents from matching one another; the graph's uses its widget id. Android 12 and
        // later require FLAG_IMMUTABLE or FLAG_MUTABLE to be given.
        views.setOnClickPendingIntent(R.id.keshi, PendingIntent.getBroadcast(context, 0,
                intentw2, PendingIntent.FLAG_IMMUTABLE));

        // zoomupクリック時に動作する設定（Canvasをzoomupする）
        Intent intentw3 = new Intent(context, DietKokubanWidget.class);
        intentw3.setAction(CLICKED_ZOOMUP);
        views.setOnClickPendingIntent(R.id.zoomup, PendingIntent.getBroadcast(context, 0,
                intentw3, PendingIntent.FLAG_IMMUTABLE));

        // zoomdownクリック時に動作する設定（Canvasをzoomdownする）
        Intent intentw4 = new Intent(context, DietKokubanWidget.class);
        intentw4.setAction(CLICKED_ZOOMDOWN);
        views.setOnClickPendingIntent(R.id.zoomdown, PendingIntent.getBroadcast(context, 0,
                intentw4, PendingIntent.FLAG_IMMUTABLE));

        // nityokuクリック時に動作する設定（Step, weightを再表示する）
        Intent intentw5 = new Intent(context, DietKokubanWidget.class);
        intentw5.setAction(CLICKED_NITYOKU);
        views.setOnClickPendingIntent(R.id.nityoku, PendingIntent.getBroadcast(context, 0,
                intentw5, PendingIntent.FLAG_IMMUTABLE));

        // グラフクリック時に動作する設定（グラフ表示用のActivityを表示させる）
        Intent intentw6 = new Intent(context, DietKokubanWidget.class);
        intentw6.setAction(CLICKED_GRAPH);
        // The widget id rides along as an extra so onReceive can hand it to the graph activity.
        // Using the id as the request code gives each widget its own PendingIntent, so one
        // widget's extra is not reused for another.
        intentw6.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        views.setOnClickPendingIntent(R.id.canvas, PendingIntent.getBroadcast(context, appWidgetId,
                intentw6, PendingIntent.FLAG_IMMUTABLE));

        // Instruct the widget manager to update the widget
        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // There may be multiple widgets active, so update all of them
        for (int appWidgetId : appWidgetIds) {
            // Each id gets its own call, and each call reloads the settings from the provider and
            // rebuilds every view and click target.
            updateAppWidget(context, appWidgetManager, appWidgetId);
        }
        // セットしたweight, stepcount, graph表示用のアイテムを差し替える
        appWidgetManager.notifyAppWidgetViewDataChanged(appWidgetIds, R.layout.diet_kokuban_widget);
    }

    @Override
    public void onEnabled(Context context) {
        // 最初のウィジェットが配置されたときにのみ呼び出される
    }

    @Override
    public void onDisabled(Context context) {
        // 最後のウィジェットが削除されたときにのみ呼び出されます
    }

    @Override
    public void onDeleted(Context context, int[] appWidgetIds) {
        // AppWidgetHost が配置されたウィジェットを削除しようとした場合に呼び出されます。
    }

    @Override
    public void onRestored(Context context, int[] oldWidgetIds, int[] newWidgetIds) {
        // ウィジェットが backup/restore されたときに呼び出されます。
    }

    // センサーサービスが実行されているかどうか調べる
    static boolean isntMyServiceRunning(Context context) {
        // Scans the running services for SensorJobService by class name and returns true when it
        // is absent, so callers start the service on true. From Android 8 on, the call reports
        // only the caller's own services, which is all this check needs.
        ActivityManager mManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo runningServiceInfo : mManager.getRunningServices(Integer.MAX_VALUE)) {
            if (SensorJobService.class.getName().equals(runningServiceInfo.service.getClassName())) {
                // SensorJobServiceが起動済み
                return false;
            }
        }
        // SensorJobService未起動
        return true;
    }

    // Activity から返されるインテントを受け取る
    @Override
    public void onReceive(Context context, Intent intent) {
        // super.onReceive dispatches the standard widget broadcasts to onUpdate, onDeleted and the
        // other callbacks. The custom actions below are not among them and are handled only here.
        super.onReceive(context, intent);

        // Result from the settings dialog. Height, target weight and step target come in as
        // extras, where a missing extra reads as 0. They are clamped, written to their setting
        // rows, and the whole widget is redrawn.
        if (EXTRA_SETTING1.equals(intent.getAction())) {
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);
            ComponentName me = new ComponentName(context, DietKokubanWidget.class);

            // 設定画面からの更新値を取得、セットする
            // 縦の幅
            height = intent.getIntExtra(EXTRA_SETTING1, 0);
            // 目標体重
            tweight = intent.getIntExtra(EXTRA_SETTING2, 0);
            // 目標ステップ数/1000
            tstep = intent.getIntExtra(EXTRA_SETTING3, 0);
            // Zoom is not part of the settings result, so it is read from the provider for
            // drawGraph.
            zoom = getCurrentSettingfromSQL(context, IDZOOM);
            // These are the same ranges getCurrentSettingfromSQL enforces on read, so stored
            // settings stay in range.
            if (height > HEIGHTMAX || height < 1) {
                height = 1;
            }
            if (tweight > WEIGHTMAX || tweight < 0) {
                tweight = 0;
            }
            if (tstep > STEPMAX || tstep < 0) {
                tstep = 0;
            }

            // SQLへ上書きして再表示する
            ContentValues values = new ContentValues();
            // One ContentValues serves all three updates, since each put replaces the previous
            // name and parameter. update changes only rows that already exist;
            // getCurrentSettingfromSQL creates them with defaults.
            values.put("name", "currentheight");
            values.put("parameter", height);
            String[] selectionArgs = {"currentheight"};
            context.getContentResolver().update(CONTENT_URI1, values, "name=?", selectionArgs);

            values.put("name", "targetweight");
            values.put("parameter", tweight);
            String[] selectionArgs2 = {"targetweight"};
            context.getContentResolver().update(CONTENT_URI1, values, "name=?", selectionArgs2);

            values.put("name", "targetstep");
            values.put("parameter", tstep);
            String[] selectionArgs3 = {"targetstep"};
            context.getContentResolver().update(CONTENT_URI1, values, "name=?", selectionArgs3);

            // その日の体重の増減値
            plusminus = getPlusminusfromSQL(context);
            updateWeight(views);

            // SQLから最新の歩数を取得、セットする（現在の時刻までセットする）
            updateStepCount(context, views);

            // グラフを描画する
            Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawGraph(canvas, context);
            views.setImageViewBitmap(R.id.canvas, bitmap);

            // Passing the ComponentName applies this one RemoteViews to every widget instance of
            // this provider at once, instead of to a single id.
            am.updateAppWidget(me, views);
        } else if (EXTRA_WEIGHT1.equals(intent.getAction())) {
            // Result from the weight dialog. The weight is stored under its cdate, replacing any
            // row that has the same cdate, and the widget is then redrawn.
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);
            ComponentName me = new ComponentName(context, DietKokubanWidget.class);

            // Dialogからの体重、日付の更新値を取得、セットする
            long date = intent.getLongExtra(EXTRA_DATE1, 0);
            // Negative dates become 0. The long is stored as its decimal string, and that same
            // string is the key used to find an existing row.
            if (date < 0) date = 0;
            String cdate = Long.toString(date);
            // This local shadows the static weight. The displayed value comes afterwards from
            // getPlusminusfromSQL, which reads whichever row sorts first by cdate, not necessarily
            // the row written here.
            int weight = intent.getIntExtra(EXTRA_WEIGHT1, 0);
            if (weight > WEIGHTMAX || weight < 0) {
                weight = 0;
            }

            // 身長を参照するのでセットする
            height = getCurrentSettingfromSQL(context, IDHEIGHT);
            tweight = getCurrentSettingfromSQL(context, IDTARGET);
            zoom = getCurrentSettingfromSQL(context, IDZOOM);
            tstep = getCurrentSettingfromSQL(context, IDSTEPTARGET);

            // 本日の日付（時刻0:00:00）
            Calendar calendar = Calendar.getInstance();
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);

            // SQLを更新する
            ContentValues values = new ContentValues();
            values.put("cdate", cdate);
            values.put("weight", weight);
            String[] selectionArgs = {cdate};

            // 同じ日付のレコードがあれば更新、なければ追加する
            Cursor c = context.getContentResolver().query(CONTENT_URI2, weightproj,
                    "cdate=?", selectionArgs, null);
            if (c == null) {
                // DBが参照できない場合
                Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                // When the weight table cannot be read, nothing is stored and nothing is redrawn.
                return;
            }
            // A count of zero means no row has this cdate yet, so a row is inserted. Otherwise the
            // existing row is updated, which keeps one row per cdate.
            if (c.getCount() == 0) {
                context.getContentResolver().insert(CONTENT_URI2, values);
            } else {
                context.getContentResolver().update(CONTENT_URI2, values, "cdate=?", selectionArgs);
            }

            // その日の体重の増減値
            plusminus = getPlusminusfromSQL(context);
            updateWeight(views);

            // SQLから最新の歩数を取得、セットする（現在の時刻までセットする）
            updateStepCount(context, views);

            // グラフを描画する
            Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            drawGraph(canvas, context);
            views.setImageViewBitmap(R.id.canvas, bitmap);

            am.updateAppWidget(me, views);
            c.close();
        } else if (CLICKED_WEIGHT1.equals(intent.getAction())) {

            // 体重入力ダイアログを表示する
            Intent intentb = new Intent(context, WidgetDialogActivity.class);
            // BroadcastReceiverからActivityを起動させるコード
            intentb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // SQLから最新の体重を取得、セットする
            getPlusminusfromSQL(context);
            // Tap on a weight view opens the weight dialog, seeded with the current weight.
            // getPlusminusfromSQL above runs only to refresh that static weight; its returned
            // change is dropped, so plusminus keeps its old value. FLAG_ACTIVITY_NEW_TASK is
            // needed because a receiver has no task to start an activity into.
            intentb.putExtra(EXTRA_WEIGHT1, weight);

            context.startActivity(intentb);
        } else if (CLICKED_SETTING1.equals(intent.getAction())) {

            // 設定ダイアログを表示する
            Intent intentb = new Intent(context, SettingDialogActivity.class);
            // BroadcastReceiverからActivityを起動させるコード
            intentb.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                    Intent.FLAG_ACTIVITY_NO_ANIMATION);

            // 設定画面から現在の更新値を取得、セットする
            // 縦の幅
            tweight = getCurrentSettingfromSQL(context, IDTARGET);
            height = getCurrentSettingfromSQL(context, IDHEIGHT);
            tstep = getCurrentSettingfromSQL(context, IDSTEPTARGET);

            // Tap on keshi opens the settings dialog. The current height, target weight and step
            // target go in under the same keys that the EXTRA_SETTING1 branch reads back.
            intentb.putExtra(EXTRA_SETTING1, height);
            intentb.putExtra(EXTRA_SETTING2, tweight);
            intentb.putExtra(EXTRA_SETTING3, tstep);

            context.startActivity(intentb);
        } else if (CLICKED_ZOOMUP.equals(intent.getAction())) {

            // 現在の値を取得してZoomを拡大する
            zoom = getCurrentSettingfromSQL(context, IDZOOM);
            // Zoom-in lowers the level by one and redraws only the graph, and at ZOOMMIN it does
            // nothing. For example, going from level 3 to level 2 raises the spacing from 2 to 4
            // pixels per reading, so 33 readings fit instead of 65.
            if (zoom > ZOOMMIN) {
                AppWidgetManager am = AppWidgetManager.getInstance(context);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);
                ComponentName me = new ComponentName(context, DietKokubanWidget.class);

                zoom = zoom - 1;

                // SQLへ上書きして再表示する
                ContentValues values = new ContentValues();
                values.put("name", "zoom");
                values.put("parameter", zoom);
                String[] selectionArgs = {"zoom"};
                // The update matches by name, so it changes the zoom row that
                // getCurrentSettingfromSQL created with a default if the row was missing.
                context.getContentResolver().update(CONTENT_URI1, values, "name=?", selectionArgs);

                // グラフを描画する
                Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // 目標体重をセットしなおし
                tweight = getCurrentSettingfromSQL(context, IDTARGET);
                // drawGraph reloads tstep by itself but uses zoom and tweight exactly as they are
                // set here.
                drawGraph(canvas, context);
                views.setImageViewBitmap(R.id.canvas, bitmap);

                am.updateAppWidget(me, views);
            }
        } else if (CLICKED_ZOOMDOWN.equals(intent.getAction())) {

            // 現在の値を取得してZoomを縮小する
            zoom = getCurrentSettingfromSQL(context, IDZOOM);
            // Zoom-out raises the level by one, up to ZOOMMAX, and redraws the graph. For example,
            // going from level 4 to level 5 keeps 1 pixel per reading but then plots only every
            // third reading.
            if (zoom < ZOOMMAX) {
                AppWidgetManager am = AppWidgetManager.getInstance(context);
                RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);
                ComponentName me = new ComponentName(context, DietKokubanWidget.class);

                zoom = zoom + 1;

                // SQLへ上書きして再表示する
                ContentValues values = new ContentValues();
                values.put("name", "zoom");
                values.put("parameter", zoom);
                String[] selectionArgs = {"zoom"};
                context.getContentResolver().update(CONTENT_URI1, values, "name=?", selectionArgs);

                // グラフを描画する
                Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(bitmap);
                // 目標体重をセットしなおし
                tweight = getCurrentSettingfromSQL(context, IDTARGET);
                drawGraph(canvas, context);
                views.setImageViewBitmap(R.id.canvas, bitmap);

                am.updateAppWidget(me, views);
            }
        } else if (CLICKED_NITYOKU.equals(intent.getAction())) {
            // Tap on nityoku reloads the settings and redraws the weight, steps, date and graph.
            // Unlike updateAppWidget, it runs no service check and sets no click targets.
            AppWidgetManager am = AppWidgetManager.getInstance(context);
            RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.diet_kokuban_widget);
            ComponentName me = new ComponentName(context, DietKokubanWidget.class);

            // 現在の縦の幅を取得、セットする
            height = getCurrentSettingfromSQL(context, IDHEIGHT);
            tstep = getCurrentSettingfromSQL(context, IDSTEPTARGET);
            // その日の体重の増減値
            plusminus = getPlusminusfromSQL(context);
            updateWeight(views);

            // SQLから最新の歩数を取得、セットする（現在の時刻までセットする）
            updateStepCount(context, views);

            zoom = getCurrentSettingfromSQL(context, IDZOOM);

            // グラフを描画する
            Bitmap bitmap = Bitmap.createBitmap(CANVASWIDTH, CANVASHEIGHT, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            // 目標体重をセットしなおし
            tweight = getCurrentSettingfromSQL(context, IDTARGET);
            drawGraph(canvas, context);
            views.setImageViewBitmap(R.id.canvas, bitmap);

            am.updateAppWidget(me, views);
        } else if (CLICKED_GRAPH.equals(intent.getAction())) {

            // Tap on the graph opens DietKokubanConfigureActivity for the widget id stored in the
            // tapped PendingIntent. If the extras carry no id, INVALID_APPWIDGET_ID is passed
            // instead.
            Bundle extras = intent.getExtras();
            if (extras != null) {
                int appWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID,
                        AppWidgetManager.INVALID_APPWIDGET_ID);

                // Graphを表示するActivityを呼び出す
                Intent intentc = new Intent(context, DietKokubanConfigureActivity.class);
                intentc.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
                intentc.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                context.startActivity(intentc);
            }
        }
    }

    // SQLから歩数を取得、歩数表示をセットする
    public static void updateStepCount(Context context, RemoteViews views) {
        // Today's count comes from two sources, and the larger one wins. The first is the counter
        // preferences, used only when their saved date falls on today. The second is the newest
        // step row, used only when its cdate is today's midnight in seconds. The result is shown
        // as six digit images with leading zeros blanked, plus a goal mark.
        int step = 0;

        //  日付時間を０にした値をtodayとする
        Calendar calendar = Calendar.getInstance();
        // Calendar.set leaves the milliseconds as they were, but dividing by 1000 drops them, so
        // both values compare as whole seconds at local midnight.
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // 本日をtodayとする  秒単位（10桁）
        long today = calendar.getTimeInMillis() / 1000;

        calendar = Calendar.getInstance();
        // The saved date is in seconds. Multiplying by 1000L keeps the arithmetic in long, and
        // truncating to that day's midnight makes any time on the same day equal today.
        calendar.setTimeInMillis(DietKokubanConfigureActivity.loadValueDatePref(context) * 1000L);
        calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
        // SetPreference日（日付時間を０にした値）の値が本日ならば値を計算する、日が異なっていれば０とする
        long saved = calendar.getTimeInMillis() / 1000;
        // Counter values saved on another day are ignored, and the count starts at 0. On the same
        // day, for example, a newest value of 12500, a baseline of 10000 and a shift of 300 give
        // 2800.
        if (saved != today) {
            step = 0;
        } else {
            // 歩数 = 最新値 - 最初の値 + 補正値
            step = DietKokubanConfigureActivity.loadNewValuePref(context)
                    - DietKokubanConfigureActivity.loadValuePref(context)
                    + DietKokubanConfigureActivity.loadShiftValuePref(context);
        }

        // SQLから歩数を取得する
        Cursor c = context.getContentResolver().query(CONTENT_URI3, stepproj, null, null,
                "cdate DESC");
        // SQLに本日分が存在し、より大きければその値を表示することとする
        if (c != null) {
            // Rows arrive newest cdate first, so only the first row is examined.
            if (c.getCount() > 0) {
                c.moveToFirst();
                // The stored row replaces the counter result only when it belongs to today and
                // holds a larger count.
                if (today == c.getInt(c.getColumnIndex("cdate"))) {
                    int sqlstep = c.getInt(c.getColumnIndex("step"));
                    if (step < sqlstep) {
                        step = sqlstep;
                    }
                }
            }
            c.close();
        }


        // Splits the count into decimal digits. For example, 12345 gives step4 0, step3 1, step2
        // 2, step1 3, step0 4 and pstep0 5, so walk5 is blank and walk4 to walk0 show 1 2 3 4 5.
        int step4 = step / 100000;
        int pstep4 = step % 100000;
        int step3 = pstep4 / 10000;
        int pstep3 = step % 10000;
        int step2 = pstep3 / 1000;
        int pstep2 = step % 1000;
        int step1 = pstep2 / 100;
        int pstep1 = step % 100;
        int step0 = pstep1 / 10;
        int pstep0 = step % 10;

        // Each position stays blank while it and every higher digit are zero. walk0 is always
        // drawn, so a count of 0 shows a single 0.
        if (step4 == 0) {
            views.setImageViewResource(R.id.walk5, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.walk5, getNumberResourceNo(step4));
        }

        if (step4 == 0 && step3 == 0) {
            views.setImageViewResource(R.id.walk4, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.walk4, getNumberResourceNo(step3));
        }

        if (step4 == 0 && step3 == 0 && step2 == 0) {
            views.setImageViewResource(R.id.walk3, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.walk3, getNumberResourceNo(step2));
        }

        if (step4 == 0 && step3 == 0 && step2 == 0 && step1 == 0) {
            views.setImageViewResource(R.id.walk2, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.walk2, getNumberResourceNo(step1));
        }

        if (step4 == 0 && step3 == 0 && step2 == 0 && step1 == 0 && step0 == 0) {
            views.setImageViewResource(R.id.walk1, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.walk1, getNumberResourceNo(step0));
        }
        views.setImageViewResource(R.id.walk0, getNumberResourceNo(pstep0));

        // 目標歩数以上に到達したらclearマーク表示する
        if (step >= (tstep + 1) * 1000) {
            // The goal is (tstep + 1) thousand steps. The default tstep of 4 gives 5000, so the
            // clear mark appears from 5000 steps on.
            views.setImageViewResource(R.id.clear, R.drawable.clear);
        } else {
            views.setImageViewResource(R.id.clear, R.drawable.ln);
        }
    }

    // Widget上の体重表示データを更新する
    public static void updateWeight(RemoteViews views) {
        // 計算して体重表示をセットする
        int weight4 = DietKokubanWidget.weight / 1000;
        // Splits the four-digit weight into digit images, blanking only the two highest places
        // when they lead with zeros; the last two places are always drawn. For example, 1234 gives
        // 1, 2, 3, 4, and 655 gives blank, 6, 5, 5.
        int pweight4 = DietKokubanWidget.weight % 1000;
        int weight3 = pweight4 / 100;
        int pweight3 = DietKokubanWidget.weight % 100;
        int weight2 = pweight3 / 10;
        int pweight2 = DietKokubanWidget.weight % 10;

        if (weight4 == 0) {
            views.setImageViewResource(R.id.weight0, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.weight0, getNumberResourceNo(weight4));
        }

        if (weight3 == 0 && weight4 == 0) {
            views.setImageViewResource(R.id.weight1, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.weight1, getNumberResourceNo(weight3));
        }
        views.setImageViewResource(R.id.weight2, getNumberResourceNo(weight2));
        views.setImageViewResource(R.id.weight3, getNumberResourceNo(pweight2));

        // ＢＭＩ値を計算する（高さがセットされていれば）,(ＢＭＩはweightが666等の場合も計算のみして出力するが必要なんだろうか...)
        int bmi = 0;
        // The BMI is weight * 10000 / height / height in integer math, shown as three digits. For
        // example, weight 655 and height 170 give 6550000 / 170 / 170 = 226. The height check
        // skips the division for 0 and for the -1 error value, which leaves bmi at 0.
        if (DietKokubanWidget.height > 0) {
            bmi = (DietKokubanWidget.weight * 10000) / DietKokubanWidget.height / DietKokubanWidget.height;
        }
        // bmi0 is blank when the hundreds digit is 0, while the other two digits are always shown.
        int bmi2 = bmi / 100;
        int pbmi2 = bmi % 100;
        int bmi1 = pbmi2 / 10;
        int pbmi1 = bmi % 10;

        if (bmi2 == 0) {
            views.setImageViewResource(R.id.bmi0, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.bmi0, getNumberResourceNo(bmi2));
        }
        views.setImageViewResource(R.id.bmi1, getNumberResourceNo(bmi1));
        views.setImageViewResource(R.id.bmi2, getNumberResourceNo(pbmi1));

        // plusminus 値 プラス マイナス（666等も出力している、出力すべきでないか）
        // abs（絶対値）の出力とplus minus の出力とする
        int pm2 = Math.abs(plusminus / 100);
        // Java remainders keep the sign of the dividend, so each digit goes through Math.abs and
        // the sign gets its own image. For example, -23 gives pm2 0, ppm2 23, pm1 2 and ppm1 3,
        // shown with the minus image.
        int ppm2 = Math.abs(plusminus % 100);
        int pm1 = Math.abs(ppm2 / 10);
        int ppm1 = Math.abs(plusminus % 10);

        if (pm2 == 0) {
            views.setImageViewResource(R.id.pm0, R.drawable.ln);
        } else {
            views.setImageViewResource(R.id.pm0, getNumberResourceNo(pm2));
        }
        views.setImageViewResource(R.id.pm1, getNumberResourceNo(pm1));
        views.setImageViewResource(R.id.pm2, getNumberResourceNo(ppm1));

        // A change of exactly 0 shows the plus sign.
        if (DietKokubanWidget.plusminus >= 0) {
            views.setImageViewResource(R.id.pm, R.drawable.plus);
        } else {
            views.setImageViewResource(R.id.pm, R.drawable.minus);
        }

        //  現在時刻、日付を取得する
        Calendar calendar = Calendar.getInstance();
        // Calendar.MONTH is zero-based, hence the +1. A one-digit month or day goes into the
        // tuki0d or hi0d slot with the two-digit slots blanked. A two-digit value fills tuki1 and
        // tuki0, or hi1 and hi0, and blanks the single slot.
        int date1 = calendar.get(Calendar.DATE) / 10;
        int date0 = calendar.get(Calendar.DATE) % 10;
        int mon1 = (calendar.get(Calendar.MONTH) + 1) / 10;
        int mon0 = (calendar.get(Calendar.MONTH) + 1) % 10;
        int week = calendar.get(Calendar.DAY_OF_WEEK);

        if (mon1 == 0) {
            views.setImageViewResource(R.id.tuki1, R.drawable.ln);
            views.setImageViewResource(R.id.tuki0, R.drawable.ln);
            views.setImageViewResource(R.id.tuki0d, getNumberResourceNo(mon0));
        } else {
            views.setImageViewResource(R.id.tuki0d, R.drawable.ln);
            views.setImageViewResource(R.id.tuki1, getNumberResourceNo(mon1));
            views.setImageViewResource(R.id.tuki0, getNumberResourceNo(mon0));
        }

        if (date1 == 0) {
            views.setImageViewResource(R.id.hi0, R.drawable.ln);
            views.setImageViewResource(R.id.hi1, R.drawable.ln);
            views.setImageViewResource(R.id.hi0d, getNumberResourceNo(date0));
        } else {
            views.setImageViewResource(R.id.hi0d, R.drawable.ln);
            views.setImageViewResource(R.id.hi1, getNumberResourceNo(date1));
            views.setImageViewResource(R.id.hi0, getNumberResourceNo(date0));
        }

        // DAY_OF_WEEK runs from Calendar.SUNDAY (1) to SATURDAY (7), and both lookups map it to a
        // drawable.
        views.setImageViewResource(R.id.week, getWeekResourceNo(week));
        views.setImageViewResource(R.id.nityoku, getNityokuNo(week));
    }

    // 設定値（身長、目標体重、目標歩数、表示期間）を読み込んで返す
    // 未登録の場合は初期値を登録して返す、DBエラー時は-1を返す
    private static int getCurrentSettingfromSQL(Context context, int id) {
        // Every case follows the same steps for one setting row found by name. A null cursor shows
        // a toast and returns 0. A missing row gets its default inserted and returned. A stored
        // value is clamped into range. Any exception shows a toast and returns -1, and an unknown
        // id returns 0. Defaults and ranges are: height 160 within 1 to 249, else 1; target weight
        // 666 within 0 to 1999, else 0; step target 4 within 0 to 29, else 0; zoom 1 within 1 to
        // 7, else 1.
        Cursor c;
        int data = 0;
        ContentValues values;
        String[] selectionArgs;
        // This parses the same string as CONTENT_URI1.
        Uri url = Uri.parse(URL1);

        switch (id) {
            case IDHEIGHT:
                try {
                    selectionArgs = new String[]{"currentheight"};

                    c = context.getContentResolver().query(url, settingproj,
                            "name=?", selectionArgs, null);
                    values = new ContentValues();

                    if (c == null) {
                        // DBが参照できない場合
                        Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                        data = 0;
                    } else if (c.getCount() == 0) {
                        values.put("name", "currentheight");
                        // 身長の初期値をセットする
                        values.put("parameter", 160);
                        // This insert creates the row that the later name=? updates in onReceive
                        // change, since those updates never insert.
                        context.getContentResolver().insert(
                                CONTENT_URI1, values);
                        data = 160;
                        c.close();

                    } else {
                        c.moveToFirst();
                        data = c.getInt(c.getColumnIndex("parameter"));
                        // Out-of-range values are corrected only in the returned number, and the
                        // stored row keeps its value.
                        if (data > HEIGHTMAX || data < 1) {
                            data = 1;
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                    return -1;
                }
                return data;
            case IDTARGET:
                try {
                    selectionArgs = new String[]{"targetweight"};

                    c = context.getContentResolver().query(url, settingproj,
                            "name=?", selectionArgs, null);
                    values = new ContentValues();

                    if (c == null) {
                        // DBが参照できない場合
                        Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                        data = 0;
                    } else if (c.getCount() == 0) {
                        values.put("name", "targetweight");
                        // 目標体重の初期値を666とセットする
                        values.put("parameter", 666);
                        context.getContentResolver().insert(
                                CONTENT_URI1, values);
                        data = 666;
                        c.close();

                    } else {
                        c.moveToFirst();
                        data = c.getInt(c.getColumnIndex("parameter"));
                        if (data > WEIGHTMAX || data < 0) {
                            data = 0;
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                    return -1;
                }
                return data;
            case IDSTEPTARGET:
                try {
                    selectionArgs = new String[]{"targetstep"};

                    c = context.getContentResolver().query(url, settingproj,
                            "name=?", selectionArgs, null);
                    values = new ContentValues();

                    if (c == null) {
                        // DBが参照できない場合
                        Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                        data = 0;
                    } else if (c.getCount() == 0) {
                        values.put("name", "targetstep");
                        // データカラムの初期値を4とセットする
                        values.put("parameter", 4);
                        context.getContentResolver().insert(
                                CONTENT_URI1, values);
                        data = 4;
                        c.close();

                    } else {
                        c.moveToFirst();
                        data = c.getInt(c.getColumnIndex("parameter"));
                        if (data > STEPMAX || data < 0) {
                            data = 0;
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                    return -1;
                }
                return data;
            case IDZOOM:
                try {
                    selectionArgs = new String[]{"zoom"};

                    c = context.getContentResolver().query(url, settingproj,
                            "name=?", selectionArgs, null);
                    values = new ContentValues();

                    if (c == null) {
                        // DBが参照できない場合
                        Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                        data = 0;
                    } else if (c.getCount() == 0) {
                        values.put("name", "zoom");
                        // 表示期間の初期値=1とセットする
                        values.put("parameter", 1);
                        context.getContentResolver().insert(
                                CONTENT_URI1, values);
                        data = 1;
                        c.close();

                    } else {
                        c.moveToFirst();
                        data = c.getInt(c.getColumnIndex("parameter"));
                        if (data > ZOOMMAX || data < ZOOMMIN) {
                            data = ZOOMMIN;
                        }
                        c.close();
                    }
                } catch (Exception e) {
                    Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
                    return -1;
                }
                return data;
            default:
                return 0;
        }
    }

    // 最新の体重をweightにセットし、前回の体重との増減値を返す
    private static int getPlusminusfromSQL(Context context) {
        // Reads weight rows with the newest cdate first. With no rows, the static weight becomes
        // 666; with one row, it takes that row's weight. With two or more rows, it takes the first
        // row and returns its difference from the second, so 650 after 655 gives -5. The change is
        // 0 in every other case, and a null cursor leaves the static weight as it was.
        Cursor c;
        int plusminus = 0;

        // 体重を取得する
        Uri url = Uri.parse(URL2);

        try {
            c = context.getContentResolver().query(url, weightproj, null, null,
                    "cdate DESC");

            if (c == null) {
                // DBが参照できない場合
                Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
            } else if (c.getCount() < 2) {
                // 最後のレコードを現在の値として体重を表示する
                // weightの表示は666であることが適切ではないか
                if (c.getCount() == 0) {
                    weight = 666;
                } else {
                    c.moveToFirst();
                    weight = c.getInt(c.getColumnIndex("weight"));
                }
                c.close();
            } else {
                c.moveToFirst();
                weight = c.getInt(c.getColumnIndex("weight"));
                c.moveToNext();
                plusminus = weight - c.getInt(c.getColumnIndex("weight"));
                c.close();
            }
        } catch (Exception e) {
            Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
        }
        return plusminus;
    }

    // グラフ描画
    private static void drawGraph(Canvas canvas, Context context) {
        // 目標値の線のy座標
        float bmic;
        // Paints two layers on the bitmap: up to seven step bars with a step-goal line, then the
        // weight line with a target-weight line. Both passes read their table newest first and
        // fill from the right edge leftwards, so the newest reading sits at the right.
        // widthcounter holds the x position of the current reading in each pass.
        int widthcounter;

        // 目標歩数線・体重の折れ線用
        Paint wpaint2 = new Paint();
        wpaint2.setAntiAlias(true);
        wpaint2.setStyle(Paint.Style.STROKE);
        wpaint2.setColor(0xFFFF8888);
        wpaint2.setAlpha(0xAA);

        // STEPカウント用　柱グラフ表示
        Paint wpaint = new Paint();
        wpaint.setStyle(Paint.Style.FILL);
        wpaint.setColor(0xFFFF8888);
        wpaint.setAlpha(0xA0);

        // 目標体重線用
        Paint gpaint = new Paint();
        gpaint.setStyle(Paint.Style.STROKE);
        gpaint.setColor(0xFFFFFF66);
        gpaint.setStrokeWidth(1.0f);

        // 歩数の最大値を求めて柱グラフを描く
        try {
            Cursor cs2 = context.getContentResolver().query(CONTENT_URI3, stepproj,
                    null, null, "cdate DESC");

            if (cs2 == null) {
                // DBが参照できない場合
                Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
            } else if (cs2.getCount() > 0) {
                cs2.moveToFirst();

                // 目標をセットする
                tstep = getCurrentSettingfromSQL(context, IDSTEPTARGET);
                int stepmax = 0;
                int stepmin = 999999;
                // Bars start at x 117, 99, 81, 63, 45, 27 and 9, each 14 pixels wide with a 4
                // pixel gap. The loop stops once x drops to -9, so at most the seven newest rows
                // are read, and the drawing pass walks the same rows.
                widthcounter = 117;
                do {
                    int step2 = cs2.getInt(cs2.getColumnIndex("step"));
                    if (stepmax < step2) {
                        stepmax = step2;
                    }
                    if (stepmin > step2) {
                        stepmin = step2;
                    }
                    //目標値を加える
                    if (stepmax < (tstep + 1) * 1000) {
                        // Raising stepmax to the goal keeps the goal line inside the bitmap even
                        // when every recorded day is below the goal.
                        stepmax = (tstep + 1) * 1000;
                    }
                    if (stepmin > (tstep + 1) * 1000) {
                        stepmin = (tstep + 1) * 1000;
                    }
                    widthcounter = widthcounter - 18;
                } while (cs2.moveToNext() && widthcounter > 0);

                // 柱グラフは0を下端とし、最大値で高さを決める
                int gap;
                gap = stepmax;
                // The floor of 5 keeps the divisor nonzero, which matters only when the goal and
                // every count are 0.
                if (gap < 5) gap = 5;

                // The goal's y is computed in integer math, with 90 pixels of height scaled to
                // stepmax from the bottom row. For example, a goal of 5000 with stepmax 8000 gives
                // 99 - 450000 / 8000 = 99 - 56 = 43.
                bmic = CANVASHEIGHT - 1 - (tstep + 1) * 1000 * (CANVASHEIGHT - 10) / gap;

                // 目標歩数(=tstep)の線を引く
                canvas.drawLine(0, bmic, CANVASWIDTH - 1, bmic, wpaint2);
                // 体重の折れ線は白で描画する
                wpaint2.setColor(0xFFFFFFFF);
                // From here wpaint2 draws the weight line in opaque white. When the step table is
                // empty or unreadable, this recolor is skipped and the line keeps the pink colour
                // set above.
                wpaint2.setAlpha(0xFF);

                // 柱グラフ描画
                cs2.moveToFirst();
                widthcounter = 117;
                do {
                    // Bars use the same scale, so a bar equal to stepmax rises to y 10. Each bar
                    // stands on the bottom edge and spans x to x + 14.
                    int stepb = (cs2.getInt(cs2.getColumnIndex("step")) * (CANVASHEIGHT - 10) / gap);
                    canvas.drawRect(widthcounter, CANVASHEIGHT - stepb, widthcounter + 14, CANVASHEIGHT, wpaint);
                    widthcounter = widthcounter - 18;
                } while (cs2.moveToNext() && widthcounter > 0);
            }
            if (cs2 != null) cs2.close();
        } catch (Exception e) {
            Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
        }

        // レベルに応じた値をセットする
        // rate: 1件あたりの横幅、inc: 間引き数、radius: 点の半径
        int inc = 0;
        // rate is the x step per plotted reading, inc is how many readings are skipped between
        // plotted ones, and radius sizes the first point's circle and the bottom margin. For
        // example, level 1 spaces points 10 pixels apart, so 13 readings fit from x 130 down to
        // 10.
        int radius = 1;
        int rate = 2;
        switch (zoom) {
            case 1:
                rate = 10;
                inc = 0;
                radius = 2;
                wpaint2.setStrokeWidth(3.0f);
                break;
            case 2:
                rate = 4;
                inc = 0;
                radius = 2;
                wpaint2.setStrokeWidth(3.0f);
                break;
            case 3:
                rate = 2;
                inc = 0;
                radius = 2;
                wpaint2.setStrokeWidth(2.0f);
                break;
            case 4:
                rate = 1;
                inc = 0;
                radius = 1;
                wpaint2.setStrokeWidth(1.0f);
                break;
            case 5:
                rate = 1;
                inc = 2;
                radius = 1;
                wpaint2.setStrokeWidth(1.0f);
                break;
            case 6:
                rate = 1;
                inc = 5;
                radius = 1;
                wpaint2.setStrokeWidth(1.0f);
                break;
            case 7:
                rate = 1;
                inc = 14;
                radius = 1;
                wpaint2.setStrokeWidth(1.0f);
                break;
            // Reached for any zoom outside 1 to 7, including the -1 that getCurrentSettingfromSQL
            // returns after an exception.
            default:
                // At 30 pixels per reading, only 5 points fit, at x 130, 100, 70, 40 and 10.
                rate = 30;
                inc = 0;
                radius = 1;
                wpaint2.setStrokeWidth(3.0f);
                break;
        }

        // 体重の折れ線描画
        try {
            Cursor cs = context.getContentResolver().query(CONTENT_URI2, weightproj,
                    null, null, "cdate DESC");

            if (cs == null) {
                // DBが参照できない場合
                Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
            } else if (cs.getCount() > 0) {
                cs.moveToFirst();
                // weightmin starts at WEIGHTMAX so the first reading lowers it. Both bounds also
                // take in tweight, which keeps the target line on the graph.
                int weightmax = 0;
                int weightmin = WEIGHTMAX;
                widthcounter = CANVASWIDTH - 5;
                int sample = 0;

                do {
                    // The first reading is always plotted. After that, a skipped reading does not
                    // move widthcounter, because continue in a do-while jumps straight to the loop
                    // test, which still advances the cursor. With inc 2, readings 1, 4, 7 and so
                    // on are plotted, which is one in every inc + 1.
                    if (inc > 0 && widthcounter < (CANVASWIDTH - 5)) {
                        // 間引き数に従って inc 件ごとに実行する
                        if (sample == 0) {
                            sample = inc;
                        } else {
                            sample = sample - 1;
                        }
                        if (sample > 0) continue;
                    }
                    int weight2 = cs.getInt(cs.getColumnIndex("weight"));
                    if (weightmax < weight2) {
                        weightmax = weight2;
                    }
                    if (weightmin > weight2) {
                        weightmin = weight2;
                    }
                    //目標値を加える
                    // 目標weightは先にセットされている
                    if (weightmax < tweight) {
                        weightmax = tweight;
                    }
                    if (weightmin > tweight) {
                        weightmin = tweight;
                    }
                    // Each counted reading moves x left by rate. The loop ends at the last row or
                    // at the first x at or below 0.
                    widthcounter = widthcounter - rate;
                } while (cs.moveToNext() && widthcounter > 0);

                int gap;
                // gap is the weight range including the target. The floor of 5 stops a flat series
                // from dividing by zero and limits how far small changes are stretched.
                gap = weightmax - weightmin;

                if (gap < 5) gap = 5;
                // The second pass starts again from the first row with the same thinning and width
                // rules, so it plots exactly the readings the first pass scaled.
                cs.moveToFirst();
                // bz and hz hold the previous plotted point, and -1 marks that no point has been
                // drawn yet.
                int bz = -1;
                int hz = -1;
                widthcounter = CANVASWIDTH - 5;
                sample = 0;

                do {
                    if (inc > 0 && widthcounter < (CANVASWIDTH - 5)) {
                        if (sample == 0) {
                            sample = inc;
                        } else {
                            sample = sample - 1;
                        }
                        if (sample > 0) continue;
                    }
                    // For example, with weightmin 640, gap 20, a reading of 650 and radius 2, h =
                    // 10 * 90 / 20 = 45 and base is 96, so the point sits at y 51.
                    int h = (cs.getInt(cs.getColumnIndex("weight")) - weightmin) * (CANVASHEIGHT - 10) / gap;
                    // base sits radius * 2 above the bottom edge, so the lowest reading lands at
                    // CANVASHEIGHT - 2 * radius instead of on the edge itself.
                    int base = CANVASHEIGHT - radius * 2;
                    if (bz >= 0 && hz >= 0) {
                        // 前の点から折れ線を描画する
                        canvas.drawLine(bz, base - hz, widthcounter, base - h, wpaint2);
                    } else {
                        // 最初の点を描画する
                        canvas.drawCircle(widthcounter, base - h, radius, wpaint2);
                        // 目標体重の線を引く
                        bmic = base - (tweight - weightmin) * (CANVASHEIGHT - 10) / gap;
                        // The target line is drawn once, together with the first point, using the
                        // same scale as the weight line.
                        canvas.drawLine(0, bmic, CANVASWIDTH - 1, bmic, gpaint);
                    }
                    bz = widthcounter;
                    hz = h;
                    widthcounter = widthcounter - rate;
                } while (cs.moveToNext() && widthcounter > 0);
            }
            if (cs != null) cs.close();
        } catch (Exception e) {
            Toast.makeText(context, R.string.sqlerror, Toast.LENGTH_SHORT).show();
        }
    }

    // 曜日から対応する日直表示のリソースNoを返す
    public static int getNityokuNo(int week) {
        // Any value outside SUNDAY to SATURDAY keeps nityoku01, the same image used for
        // Calendar.MONDAY.
        int no = R.drawable.nityoku01;

        // 月、火～土、日に表記を変える
        switch (week) {
            case Calendar.SUNDAY:
                // 日曜日
                no = R.drawable.nityoku07;
                break;
            case Calendar.MONDAY:
                // 月曜日
                no = R.drawable.nityoku01;
                break;
            case Calendar.TUESDAY:
                // 火曜日
                no = R.drawable.nityoku02;
                break;
            case Calendar.WEDNESDAY:
                // 水曜日
                no = R.drawable.nityoku03;
                break;
            case Calendar.THURSDAY:
                // 木曜日
                no = R.drawable.nityoku04;
                break;
            case Calendar.FRIDAY:
                // 金曜日
                no = R.drawable.nityoku05;
                break;
            case Calendar.SATURDAY:
                // 土曜日
                no = R.drawable.nityoku06;
                break;
        }
        return no;
    }

    // 数字からCanvasのリソースNoを返す
    public static int getNumberResourceNo(int num) {
        // Maps a single digit to its image. Any other value, including negatives and 10 or more,
        // returns 0, which names no drawable.
        switch (num) {
            case 0:
                return R.drawable.l0;
            case 1:
                return R.drawable.l1;
            case 2:
                return R.drawable.l2;
            case 3:
                return R.drawable.l3;
            case 4:
                return R.drawable.l4;
            case 5:
                return R.drawable.l5;
            case 6:
                return R.drawable.l6;
            case 7:
                return R.drawable.l7;
            case 8:
                return R.drawable.l8;
            case 9:
                return R.drawable.l9;
        }
        return 0;
    }

    // 曜日から対応する曜日表示のリソースNoを返す
    public static int getWeekResourceNo(int week) {
        // Any value outside SUNDAY to SATURDAY keeps tuki, the same image used for
        // Calendar.MONDAY.
        int no = R.drawable.tuki;

        // 月、火～土、日に表記を変える
        switch (week) {
            case Calendar.SUNDAY:
                // 日曜日
                no = R.drawable.hi;
                break;
            case Calendar.MONDAY:
                // 月曜日
                no = R.drawable.tuki;
                break;
            case Calendar.TUESDAY:
                // 火曜日
                no = R.drawable.tue;
                break;
            case Calendar.WEDNESDAY:
                // 水曜日
                no = R.drawable.wed;
                break;
            case Calendar.THURSDAY:
                // 木曜日
                no = R.drawable.thu;
                break;
            case Calendar.FRIDAY:
                // 金曜日
                no = R.drawable.fri;
                break;
            case Calendar.SATURDAY:
                // 土曜日
                no = R.drawable.sat;
                break;
        }
        return no;
    }
}
