/*
 * NumberPicker whose two addView overrides pass every added child to updateView, which paints any
 * EditText child opaque black, so the editable centre text of the wheel gets a fixed colour
 * whatever the theme.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

// NumberPickerを継承
public class WeightNumberPicker extends NumberPicker {

    public WeightNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    // 以下の2つのメソッドをオーバーライトし、子Viewの一部のスタイルを変更

    @Override
    public void addView(View child, ViewGroup.LayoutParams params) {
        super.addView(child, params);
        updateView(child);
    }

    @Override
    public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
        super.addView(child, index, params);
        updateView(child);
    }
    // 子Viewのスタイル変更
    private void updateView(View view) {
        // 0xFF000000 is ARGB with full alpha and zero red, green and blue; other child types are
        // left unchanged.
        if (view instanceof EditText) {
            ((EditText) view).setTextColor(0xFF000000);
        }
    }

}
