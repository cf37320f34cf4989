/*
 * Shows a title-less dialog with three wheel pickers for height, target weight and daily step
 * goal, each preset from an int extra of the launching intent when that index is in range.
 * Pressing update reads the three picker indices and broadcasts them under the same three extra
 * keys to each receiver the package manager finds for the action, then closes the task; cancel
 * only closes it. The values travel as picker indices, not measurements, so a receiver must decode
 * them the way the display arrays here are built.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import java.util.List;

public class SettingDialogActivity extends Activity {

    /**
     * Static, so shared by all instances; onCreate fills them from the intent and the update
     * handler overwrites them with the picker indices before broadcasting.
     */
    private static int height, weight, step;
    private static final String EXTRA_SETTING1 =
            "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING1";
    private static final String EXTRA_SETTING2 =
            "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING2";
    private static final String EXTRA_SETTING3 =
            "jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING3";
    // 上部にActivityタイトルを出さない。
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.settingdialog_activity);

        // Index i is shown as i centimetres, so the picker index equals the height, 0 to 249.
        String[] valuesHeight = new String[250];
        for(int i=0; i<250; i++){
            valuesHeight[i] = Integer.toString(i)+" cm";
        }
        WeightNumberPicker height_np = findViewById(R.id.heightpicker1);
        height_np.setMaxValue(valuesHeight.length - 1);
        height_np.setMinValue(0);
        height_np.setDisplayedValues(valuesHeight);
        height_np.setWrapSelectorWheel(false);

        Intent intent = getIntent();
        height = intent.getIntExtra(EXTRA_SETTING1, 0);
        // An absent extra gives 0, which is not applied here, unlike the other two pickers, which
        // accept index 0.
        if(height >= 1 && height < 250) {
            height_np.setValue(height);
        }

        // Index i reads as tenths of a kilogram: 653 shows 65.3 kg and the top index 1999 shows
        // 199.9 kg.
        String[] values = new String[2000];
        for(int i=0; i<2000; i++){
            values[i] = Integer.toString(i/10) + "." + Integer.toString(i%10)+" kg";
        }
        WeightNumberPicker np = findViewById(R.id.targetpicker);
        np.setMaxValue(values.length - 1);
        np.setMinValue(0);
        np.setDisplayedValues(values);
        np.setWrapSelectorWheel(false);

        weight = intent.getIntExtra(EXTRA_SETTING2, 0);
        if(weight >= 0 && weight < 2000) {
            np.setValue(weight);
        }

        // Index i means (i+1)*1000 steps, so 0 is 1000 and 29 is 30000; the stored value is the
        // index.
        String[] values2 = new String[30];
        for(int i=0; i<30; i++){
            values2[i] = Integer.toString((i+1)*1000) + getString(R.string.steps);
        }
        WeightNumberPicker np2 = findViewById(R.id.steppicker);
        np2.setMaxValue(values2.length - 1);
        np2.setMinValue(0);
        np2.setDisplayedValues(values2);
        np2.setWrapSelectorWheel(false);

        step = intent.getIntExtra(EXTRA_SETTING3, 0);
        if(step >= 0 && step < 30) {
            np2.setValue(step);
        }

        Button update = findViewById(R.id.update_btn2);
        update.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                WeightNumberPicker np = findViewById(R.id.heightpicker1);
                height = np.getValue();

                WeightNumberPicker np2 = findViewById(R.id.targetpicker);
                weight = np2.getValue();

                WeightNumberPicker np3 = findViewById(R.id.steppicker);
                step = np3.getValue();

                // Widgetのアップデート呼び出し
                Intent broad = new Intent("jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING1");
                broad.putExtra("jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING1", height);
                broad.putExtra("jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING2", weight);
                broad.putExtra("jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING3", step);
                broad.setAction("jp.norrilor.hinakin.dietkokuban2.EXTRA_SETTING1");
                PackageManager packageManager = getPackageManager();

                // The same intent is re-targeted at each matching receiver's component before
                // sending; with no match nothing is sent, but the dialog still closes.
                List<ResolveInfo> resolveInfos = packageManager.queryBroadcastReceivers(broad, 0);
                for (ResolveInfo info : resolveInfos) {
                    broad.setComponent(new ComponentName(info.activityInfo.packageName, info.activityInfo.name));
                    sendBroadcast(broad);
                }

                // 終了
                finishAndRemoveTask();
            }
        });

        Button cancel = findViewById(R.id.cancel_btn2);
        cancel.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                finishAndRemoveTask();
            }
        });
   }

    @Override
    public void onPause(){
        super.onPause();
        // Passing 0 for both animations suppresses the transition as the dialog leaves.
        overridePendingTransition(0, 0);
    }
}
