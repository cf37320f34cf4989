/*
 * Activity opened for one app widget id that asks the user to accept or reject a disclosure and
 * reports the answer to the activity that started it for a result. The result intent carries
 * DISCLOSURE_ACTION set to ACCEPT or REJECT and echoes the widget id. There are three ways to
 * answer: the accept button, the reject button and the home/up item.
 */
package jp.norrilor.hinakin.dietkokuban2;

import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Disclosure extends AppCompatActivity {
    public static final String DISCLOSURE_ACTION = "jp.norrilor.hinakin.freehomeicons.DISCLOSURE";
    /**
     * Stays INVALID_APPWIDGET_ID unless the launching intent's extras supply an id; copied into
     * every result intent.
     */
    int mAppWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Set first, so leaving by back press, or by the finish for a missing id, reports
        // RESULT_CANCELED with no data.
        setResult(RESULT_CANCELED);
        setContentView(R.layout.disclosure);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mAppWidgetId = extras.getInt(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }
        if (this.mAppWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish();
        }
        findViewById(R.id.disclosureaccept).setOnClickListener(this.mOnOkClickListener);
        findViewById(R.id.disclosurereject).setOnClickListener(this.mOnCancelClickListener);
    }

    View.OnClickListener mOnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent retIntent = new Intent();
            retIntent.putExtra(DISCLOSURE_ACTION, "ACCEPT");
            retIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Disclosure.this.mAppWidgetId);
            // Accept and reject both return RESULT_OK; the caller tells them apart only by the
            // DISCLOSURE_ACTION extra.
            Disclosure.this.setResult(RESULT_OK, retIntent);
            Disclosure.this.finish();
        }
    };
    View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent retIntent = new Intent();
            retIntent.putExtra(DISCLOSURE_ACTION, "REJECT");
            retIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, Disclosure.this.mAppWidgetId);
            Disclosure.this.setResult(RESULT_OK, retIntent);
            Disclosure.this.finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home/up arrow answers the same as the reject button: RESULT_OK with REJECT and the
        // widget id.
        if (item.getItemId() == android.R.id.home) {
            Intent retIntent = new Intent();
            retIntent.putExtra(DISCLOSURE_ACTION, "REJECT");
            retIntent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, this.mAppWidgetId);
            setResult(RESULT_OK, retIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
