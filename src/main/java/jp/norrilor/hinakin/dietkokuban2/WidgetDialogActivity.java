/*
 * Shows a title-less dialog for entering a weight on a chosen date, with the weight picker preset
 * from an int extra and the date picker starting at today. Changing to a future day snaps the date
 * back to today; for any other date the weight table is queried and a stored weight, if found, is
 * loaded into the picker. Pressing update broadcasts the picker index and the date's
 * local-midnight epoch seconds to the widget receiver, then closes the task; cancel only closes
 * it.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.DatePicker;

import java.util.Calendar;

public class WidgetDialogActivity extends Activity {

    /**
     * Static, so shared across instances; set from the intent, the date lookup and finally the
     * picker.
     */
    private static int weight;
    static final String PROVIDER_NAME = "jp.norrilor.hinakin.dietkokuban2.WeightProvider";
    static final String URL2 = "content://" + PROVIDER_NAME + "/weight";
    /**
     * Largest picker index, shown as 199.9 kg; the picker holds 0.0 to 199.9 kg in tenths.
     */
    private static final int WEIGHTMAX = 1999;
    private static final String EXTRA_DATE1 =
            "jp.norrilor.hinakin.dietkokuban2.EXTRA_DATE1";
    private static final String EXTRA_WEIGHT1 =
            "jp.norrilor.hinakin.dietkokuban2.EXTRA_WEIGHT1";

    private static final String[] weightproj = new String[] {
            WeightProvider._ID,
            WeightProvider.COLOUMN_DATE,
            WeightProvider.COLOUMN_WEIGHT
    };

    // 上部にActivityタイトルを出さない。
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.widgetdialog_activity);

        String[] values = new String[WEIGHTMAX+1];
        for(int i=0; i<WEIGHTMAX+1; i++){
            values[i] = Integer.toString(i/10) + "." + Integer.toString(i%10)+" kg";
        }
        WeightNumberPicker np = findViewById(R.id.weightpicker);
        np.setMaxValue(values.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(values);
        np.setWrapSelectorWheel(false);

        Intent intent = getIntent();
        weight = intent.getIntExtra(EXTRA_WEIGHT1, 0);
        // An absent extra gives 0, which is applied and shows 0.0 kg.
        if(weight >= 0 && weight < WEIGHTMAX+1) {
            np.setValue(weight);
        }

        Button update = findViewById(R.id.update_btn);
        update.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                DatePicker datePicker = findViewById(R.id.pickerdate);
                // 選択された日付を取得
                Calendar cal = Calendar.getInstance();
                // DatePicker months are zero-based as Calendar expects; hours, minutes and seconds
                // are zeroed, but milliseconds keep the value from getInstance.
                cal.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),0,0,0);
                long milliSeconds = cal.getTimeInMillis();
                // Dividing by 1000 truncates those leftover milliseconds, so d is the exact second
                // of local midnight, the same key the date lookup uses.
                long d = milliSeconds / 1000;

                WeightNumberPicker np = findViewById(R.id.weightpicker);
                weight = np.getValue();

                // Widgetのアップデート呼び出し
                Intent broad = new Intent("jp.norrilor.hinakin.dietkokuban2.EXTRA_WEIGHT1");
                broad.putExtra("jp.norrilor.hinakin.dietkokuban2.EXTRA_WEIGHT1", weight);
                broad.putExtra("jp.norrilor.hinakin.dietkokuban2.EXTRA_DATE1",d);
                broad.setAction("jp.norrilor.hinakin.dietkokuban2.EXTRA_WEIGHT1");
                // The explicit component sends the weight index and date seconds only to that
                // widget receiver class.
                broad.setComponent(new ComponentName("jp.norrilor.hinakin.dietkokuban2","jp.norrilor.hinakin.dietkokuban2.DietKokubanWidget"));
                sendBroadcast(broad);
                // 終了
                finishAndRemoveTask();
            }
        });

        Button cancel = findViewById(R.id.cancel_btn);
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finishAndRemoveTask();
            }
        });


        // ＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠
        // 今日の日付が来る
        // ＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠＠
        DatePicker datePicker = findViewById(R.id.pickerdate);
        // 今日の日時を取得
        Calendar calendar = Calendar.getInstance();
        datePicker.init(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH),
                calendar.get(Calendar.DAY_OF_MONTH), new DatePicker.OnDateChangedListener() {
                    @Override
                    public void onDateChanged(DatePicker view, int year, int month,int day) {
                        Calendar cal = Calendar.getInstance();
                        Calendar cal2= Calendar.getInstance();
                        cal.set(year, month, day,0,0,0);
                        long milliSeconds2 = cal.getTimeInMillis();
                        long d2 = milliSeconds2 / 1000;

                        // The date counts as future only when now is earlier than the picked
                        // midnight and the calendar day differs, so picking today keeps it.
                        if( cal2.compareTo(cal) < 0 && ( cal2.get(Calendar.YEAR) != cal.get(Calendar.YEAR ) || cal2.get(Calendar.MONTH) != cal.get(Calendar.MONTH) || cal2.get(Calendar.DATE ) != cal.get(Calendar.DATE) ) ){
                            // 未来の日付は今日の日付に戻す
                            view.updateDate(cal2.get(Calendar.YEAR), cal2.get(Calendar.MONTH),
                                    cal2.get(Calendar.DAY_OF_MONTH));

                        }else{
                            // cdate is compared with the decimal string of d2, so only rows stored
                            // with exactly that seconds value match.
                            Cursor cursor = getContentResolver().query(
                                    Uri.parse(URL2), weightproj,
                                    "cdate=?",
                                    new String[]{
                                            Long.toString(d2)
                                    },
                                    null);
                            if (cursor == null) {
                                return;
                            }
                            // With no row for the day, the picker keeps its current value.
                            if (cursor.getCount() == 0) {
                                cursor.close();
                                return;
                            }
                            cursor.moveToFirst();
                            int index = cursor.getColumnIndex(weightproj[2]);
                            weight = cursor.getInt(index);
                            // Stored values outside 0..1999 are not valid picker indices, so they
                            // show as 0.0 kg instead.
                            if(weight<0 || weight> WEIGHTMAX){
                                weight = 0;
                            }
                            WeightNumberPicker np = findViewById(R.id.weightpicker);
                            np.setValue(weight);
                            // カーソルをクローズ
                            cursor.close();
                        }
                    }
                });

    }

    @Override
    public void onPause(){
        super.onPause();
        overridePendingTransition(0, 0);
    }
}
