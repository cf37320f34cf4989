package jp.norrilor.hinakin.dietkokuban2;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

public class Disclosure extends AppCompatActivity {
    public static final String DISCLOSURE_ACTION = "jp.norrilor.hinakin.freehomeicons.DISCLOSURE";
    int mAppWidgetId = 0;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // Defaults to canceled, so leaving with the back key reports no choice.
        setResult(0);
        setContentView(R.layout.disclosure);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.mAppWidgetId = extras.getInt("appWidgetId", 0);
        }
        // Without a widget id the activity finishes, though finish() does not stop the rest of
        // onCreate from running.
        if (this.mAppWidgetId == 0) {
            finish();
        }
        findViewById(R.id.disclosureaccept).setOnClickListener(this.mOnOkClickListener);
        findViewById(R.id.disclosurereject).setOnClickListener(this.mOnCancelClickListener);
    }

    View.OnClickListener mOnOkClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent retIntent = new Intent();
            retIntent.putExtra("jp.norrilor.hinakin.freehomeicons.DISCLOSURE", "ACCEPT");
            retIntent.putExtra("appWidgetId", Disclosure.this.mAppWidgetId);
            // Accept and reject both return RESULT_OK; the caller tells them apart only by the
            // DISCLOSURE extra, whose key equals DISCLOSURE_ACTION.
            Disclosure.this.setResult(-1, retIntent);
            Disclosure.this.finish();
        }
    };
    View.OnClickListener mOnCancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent retIntent = new Intent();
            retIntent.putExtra("jp.norrilor.hinakin.freehomeicons.DISCLOSURE", "REJECT");
            retIntent.putExtra("appWidgetId", Disclosure.this.mAppWidgetId);
            Disclosure.this.setResult(-1, retIntent);
            Disclosure.this.finish();
        }
    };

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up button counts as a reject.
        if (item.getItemId() == 16908332) {
            Intent retIntent = new Intent();
            retIntent.putExtra("jp.norrilor.hinakin.freehomeicons.DISCLOSURE", "REJECT");
            retIntent.putExtra("appWidgetId", this.mAppWidgetId);
            setResult(-1, retIntent);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
